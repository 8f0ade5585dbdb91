/*
 * Builds a camera capture screen. It opens the camera, picks picture and preview sizes, and lays
 * out a preview frame with an overlay image downloaded in the background. Under that frame sits a
 * bar holding the shutter and confirm buttons. The listeners and callbacks it creates reach back
 * into its package-visible fields (preview, webView, imageView, url, sequence, layoutId). The
 * camera is released if construction fails or when the view detaches, and any dialog is dismissed
 * on detach.
 */
package com.calvidor.adsdk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

public final class CameraPreviewView extends RelativeLayout  {

	PreviewSurface preview;
	Camera camera;
	WebView webView;
	ImageButton shutterButton;
	private ImageButton centerButton;
	private ImageButton confirmButton;
	/**
	 * This field is static, so every new instance overwrites the context seen by all instances.
	 */
	private static Context context;
	private LayoutParams layoutParams = null;

	/**
	 * These ids are used by the relative layout rules. The shutter and confirm buttons are placed
	 * relative to centerId.
	 */
	private int previewId = 100;
	private int shutterId = 101;
	private int centerId = 102;
	private int confirmId = 103;

	/**
	 * Id of the preview frame. PhotoTakenCallback looks it up to capture the frame, and the button
	 * bar is placed below it.
	 */
	int layoutId = 11111;
	Dialog dialog = null;
	ImageView imageView = null;
	String url;
	/**
	 * These defaults are replaced in the constructor by the preview size the camera actually
	 * supports.
	 */
	private int previewWidth = 320;
	private int previewHeight = 320;
	/**
	 * Recomputed in the constructor as one fifth of the preview width.
	 */
	private int buttonSize = 80;
	int sequence = 0;
	Camera.PictureCallback pictureCallback = new PhotoTakenCallback(this);

	protected final int getPreviewWidth() {
		return previewWidth;
	}

	protected final int getPreviewHeight() {
		return previewHeight;
	}

	protected final int getButtonSize() {
		return buttonSize;
	}

	protected final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * imageData reads left_top_width_height_drag_url and must contain at least five underscores,
	 * because it is parsed outside the try block. For example, "10_20_100_50_1_x" gives margins 10
	 * and 20, a 100x50 image, dragging on, and URL x.
	 */
	public CameraPreviewView(final Context context, WebView webView,
			int previewWidth, int previewHeight,
			String imageData, String url, int sequence) {
		super(context);	
		this.context = context;
		this.webView = webView;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.url = url;
		this.sequence = sequence;
		// 解析图片参数：左边距_上边距_宽_高_是否可拖动_图片地址
		int index = imageData.indexOf("_", 0), start = 0;
		String leftMargin = imageData.substring(0, index);
		start = index + 1;
		index = imageData.indexOf("_", start);
		final String topMargin = imageData.substring(start, index);
		start = index + 1;

		index = imageData.indexOf("_", start);
		final String width = imageData.substring(start, index);
		start = index + 1;
		index = imageData.indexOf("_", start);
		final String height = imageData.substring(start, index);
		start = index + 1;
		index = imageData.indexOf("_", start);
		String isDrag = imageData.substring(start, index);
		start = index + 1;
		// Everything after the fifth underscore becomes the URL, so the URL may itself contain
		// underscores. substring never returns null, so the overlay branch below runs after every
		// parse.
		final String photoUrl = imageData.substring(start);
		try {
			FrameLayout ll = new FrameLayout(context);
			ll.setId(layoutId);
			// From here on, any exception releases the camera and shows a toast.
			camera = Camera.open();
			final Camera.Parameters parameters = camera.getParameters();

			parameters.setJpegQuality(60);
			// The picture size is the one the camera lists that is nearest to the requested size.
			Camera.Size pictureSize = chooseBestPreviewSize(parameters.getSupportedPictureSizes(), previewWidth, previewHeight);
			// This is null when the camera reports no picture sizes; the picture size is then left
			// unchanged.
			if (pictureSize != null)
				parameters.setPictureSize(pictureSize.width, pictureSize.height);

			// setDisplayOrientation exists from API 8 on. It is called by reflection so the class
			// still loads on older systems, and 90 turns the preview upright for portrait use.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				// 通过反射调用setDisplayOrientation，兼容低版本系统
				try {
					Method method = camera.getClass().getMethod(
							"setDisplayOrientation", int.class);
					if (method != null) {
						method.invoke(camera, 90);
					}
				} catch (Exception e) {
				}
			} else {
				// On older systems the orientation and rotation go in as raw camera parameters
				// instead.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					parameters.set("orientation", "portrait");
					parameters.set("rotation", 90);
				}
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "landscape");
					parameters.set("rotation", 90);
				}
			}

			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size optimalSize = chooseBestPreviewSize(
					sizes, previewWidth, previewHeight);
			// If no preview size is found, optimalSize is null, and the exception goes to the
			// catch below.
			parameters
					.setPreviewSize(optimalSize.width, optimalSize.height);
			camera.setParameters(parameters);
			// The requested size is replaced by the real preview size, so the frame, the bar and
			// buttonSize all follow the camera.
			this.previewWidth = optimalSize.width;
			this.previewHeight = optimalSize.height;
			preview = new PreviewSurface(
					CameraPreviewView.context, camera);
			preview.setId(previewId);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					this.previewWidth, this.previewHeight);
			ll.addView(preview, lp);
			CameraImageDownloadTask runnable = null;
			if (photoUrl != null) {
				imageView = new ImageView(context);
				if (this.webView != null) {
					// The page is told the download has started; ImageSetterTask later reports the
					// result.
					webView.loadUrl("javascript:adwoCameraImageStartDownload();");
				}
				runnable = new CameraImageDownloadTask(
						this, photoUrl);
				new Thread(runnable).start();
				RelativeLayout rl = new RelativeLayout(context);
				rl.setBackgroundColor(Color.TRANSPARENT);
				// A transparent layer filling the frame, on which the overlay image is placed by
				// its margins.
				ll.addView(rl, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT));
				LayoutParams imageLayout = new RelativeLayout.LayoutParams(
						Integer.decode(width), Integer.decode(height));
				imageLayout.topMargin = Integer.decode(topMargin);
				imageLayout.leftMargin = Integer.decode(leftMargin);
				rl.addView(imageView, imageLayout);

				// Any value other than "0" turns dragging on.
				if (!"0".equals(isDrag)) {
					imageView.setOnTouchListener(new DragTouchListener(this));
				}

			}

			layoutParams = new RelativeLayout.LayoutParams(
					this.previewWidth, this.previewHeight);
			addView(ll, layoutParams);
			// Keeps the preview frame above the bar in drawing order.
			ll.bringToFront();
			shutterButton = new ImageButton(CameraPreviewView.context);
			shutterButton.setId(shutterId);
			shutterButton.setBackgroundResource(android.R.drawable.ic_menu_camera);
			shutterButton.setOnClickListener(new ShutterClickListener(
					this));

			centerButton = new ImageButton(CameraPreviewView.context);
			centerButton.setId(centerId);
			// The invisible center button is a spacer, and the shutter and confirm buttons sit to
			// its left and right.
			centerButton.setVisibility(View.INVISIBLE);
			

			confirmButton = new ImageButton(CameraPreviewView.context);
			confirmButton.setId(confirmId);
			// 系统自带的drawable资源
			confirmButton.setBackgroundResource(android.R.drawable.btn_dialog);
			confirmButton.setOnClickListener(new ConfirmClickListener(this));

			// For example, a preview width of 640 gives 128-pixel buttons.
			buttonSize = this.previewWidth / 5;

			RelativeLayout rl = new RelativeLayout(CameraPreviewView.context);
			LayoutParams localLp = new LayoutParams(buttonSize,
					buttonSize);
			// Margins of one button width on each side of the spacer hold the two visible buttons
			// apart.
			localLp.leftMargin = buttonSize;
			localLp.rightMargin = buttonSize;
			localLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.addView(centerButton, localLp);
			LayoutParams bottomLp = new LayoutParams(
					buttonSize, buttonSize);
			bottomLp.addRule(RelativeLayout.LEFT_OF, centerId);
			rl.addView(shutterButton, bottomLp);

			LayoutParams bottomLp1 = new LayoutParams(
					buttonSize, buttonSize);
			bottomLp1.addRule(RelativeLayout.RIGHT_OF, centerId);
			rl.addView(confirmButton, bottomLp1);

			// The bar spans the full width, sits at the bottom and stays below the preview frame.
			layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.BELOW, layoutId);
			addView(rl, layoutParams);
			rl.setBackgroundResource(android.R.drawable.bottom_bar);
		} catch (Exception e) {
			releaseCamera();
			Toast.makeText(CameraPreviewView.context, "调用拍摄功能失败！",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * First looks for sizes whose aspect ratio is within 0.2 of the requested ratio and keeps the
	 * one closest in height. If none qualify, it takes the closest height among all sizes. Ties
	 * keep the first size listed, and a null or empty list gives null. For example, a 320x320
	 * request with 640x480, 352x288 and 176x144 matches no ratio, so 352x288 is chosen (height off
	 * by 32).
	 */
	private static Camera.Size chooseBestPreviewSize(
			List<Camera.Size> supportedPreviewSizes, int surfaceWidth,
			int surfaceHeight) {
		double screenRatio = (double) surfaceWidth / surfaceHeight;

		if (supportedPreviewSizes == null) {
			return null;
		}
		// find a preview size which match screen ratio
		Camera.Size match = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size sz : supportedPreviewSizes) {
			double ratio = (double) sz.width / sz.height;
			// A ratio exactly 0.2 away still counts as a match.
			if (!(Math.abs(ratio - screenRatio) > 0.2)) {
				if (Math.abs(sz.height - surfaceHeight) < minDiff) {
					match = sz;
					minDiff = Math.abs(sz.height - surfaceHeight);
				}
			}
		}
		// cannot find the one match the screen ratio
		// pick the one closest to height
		if (match == null) {
			double minHeightDiff = Double.MAX_VALUE;
			for (Camera.Size sz : supportedPreviewSizes) {
				if (Math.abs(sz.height - surfaceHeight) < minHeightDiff) {
					match = sz;
					minHeightDiff = Math.abs(sz.height - surfaceHeight);
				}
			}
		}
		return match;
	}

	@Override
	protected final void onAttachedToWindow() {

		super.onAttachedToWindow();

	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public final void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	protected final void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		// The camera is freed whenever the view leaves the window.
		releaseCamera();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}



}
