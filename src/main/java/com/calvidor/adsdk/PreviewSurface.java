/*
 * Surface view that shows a camera's live preview: the preview is attached and started once the
 * surface exists, and stopped when the surface is destroyed. restart brings the preview back after
 * a picture has been taken.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览画面
 * 
 */
final class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera camera;

	PreviewSurface(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Push buffers let the camera feed frames straight into the surface; newer platforms
		// ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * The preview starts once the surface exists. A camera already released by the view throws,
	 * which is ignored.
	 */
	public final void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Any exception from stopPreview is swallowed, so tearing down the surface never throws.
		try {
			camera.stopPreview();
		} catch (Exception e) {
		}
	}

	/**
	 * 拍照后预览会停止，重新开始预览
	 */
	final void restart() {
		try {
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
