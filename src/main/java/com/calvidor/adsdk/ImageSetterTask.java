/*
 * Sets the downloaded overlay bitmap on the preview's image view. It then tells the page whether
 * the download worked: 1 for a bitmap, 0 for null.
 */
package com.calvidor.adsdk;

import android.graphics.Bitmap;

final class ImageSetterTask implements Runnable {
	private CameraImageDownloadTask task;
	private final Bitmap bitmap;

	ImageSetterTask(CameraImageDownloadTask task, Bitmap bitmap) {
		this.task = task;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		// A null bitmap clears the image view.
		task.view.imageView.setImageBitmap(bitmap);
		if (task.view.webView != null) {
			if (bitmap != null) {
				task.view.webView
						.loadUrl("javascript:adwoCameraImageCompleteDownload(1);");
			} else {
				task.view.webView
						.loadUrl("javascript:adwoCameraImageCompleteDownload(0);");
			}
		}

	}
}
