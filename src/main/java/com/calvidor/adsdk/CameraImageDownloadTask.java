/*
 * Loads a bitmap from a url on the running thread and posts it, even when null, to ImageSetterTask
 * on the preview's image view.
 */
package com.calvidor.adsdk;

import android.graphics.Bitmap;

/**
 * 图片下载任务
 * 
 */
final class CameraImageDownloadTask implements Runnable {
	final CameraPreviewView view;
	private final String url;

	CameraImageDownloadTask(CameraPreviewView view, String url) {
		this.view = view;
		this.url = url;
	}

	@Override
	public final void run() {
		// Loading happens on this thread, and a null bitmap is posted too, so the page always gets
		// an answer.
		Bitmap imgbm = AdUtils.loadBitmap(url);
		view.imageView.post(new ImageSetterTask(this, imgbm));
	}

}
