/*
 * Builds the final photo on a background thread. It decodes the camera JPEG, turns it upright and
 * draws the captured preview frame, scaled to match, on top. The result is saved as a JPEG under
 * adwo on external storage and then uploaded. Along the way it posts ButtonEnablerTask to the
 * preview and PhotoCompleteNotifier with the upload result to the web view, so those view updates
 * run where they are posted.
 */
package com.calvidor.adsdk;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 封装图片的保存过程，在后台线程中运行
 * 
 */
final class PhotoComposer implements Runnable {
	final PhotoTakenCallback callback;
	private final byte[] data;
	private final Bitmap previewBitmap;

	PhotoComposer(PhotoTakenCallback callback, byte[] data2, Bitmap previewBitmap) {
		this.callback = callback;
		this.data = data2;
		this.previewBitmap = previewBitmap;
	}

	@Override
	public final void run() {
		Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
		int width = previewBitmap.getWidth();
		int height = previewBitmap.getHeight();
		int photoWidth = photo.getWidth();
		int photoHeight = photo.getHeight();
		Matrix matrix = new Matrix();
		// This scales the overlay to the upright photo's size. A 240x320 overlay on a 1280x960
		// photo (960x1280 upright) is scaled by 4 each way.
		matrix.postScale((float) photoHeight / width, (float) photoWidth / height);
		// Passing true smooths the scaled overlay.
		Bitmap previewBitmap2 = Bitmap.createBitmap(previewBitmap, 0, 0,
				width, height, matrix, true);
		matrix = new Matrix();
		// Turning by 90 swaps the sides, so 1280x960 becomes 960x1280, which matches the output
		// size below.
		matrix.postRotate(90F);
		Bitmap uprightPhoto = Bitmap.createBitmap(photo, 0, 0,
				photoWidth, photoHeight, matrix, true);
		// The output has the rotated photo's size. The rotated photo is drawn first, then the
		// overlay on top, both from the top-left corner.
		Bitmap output = Bitmap.createBitmap(photoHeight, photoWidth,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(uprightPhoto, 0, 0, null);
		canvas.drawBitmap(previewBitmap2, 0, 0, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		// The file name is the current time in milliseconds; for example, 1000 gives
		// adwo/1000.jpg.
		Long currentTime = System.currentTimeMillis();
		String filename = Environment.getExternalStorageDirectory()
				+ String.format("/adwo/"
						+ currentTime
						+ ".jpg", currentTime);
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			// The result is saved as JPEG at quality 50. If writing fails, the error is printed
			// and the upload below still runs with this path.
			output.compress(CompressFormat.JPEG, 50, fos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The shutter is re-enabled before the upload, so a new shot can start while the upload
		// runs.
		if (callback.view.preview != null) {
			try {
				callback.view.preview.post(new ButtonEnablerTask(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
				
				
		// The sequence number is sent as text, along with the page URL, the publisher id and
		// PHOTO_MODE.
		String fileUrl = AdUtils.uploadPhoto(filename, callback.view.url, ""
				+ callback.view.sequence, new String(AdIds.publisherId),
				AdConstants.PHOTO_MODE);
		if (callback.view.webView != null) {
			try {
				callback.view.webView.post(new PhotoCompleteNotifier(this,
						fileUrl));
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

}
