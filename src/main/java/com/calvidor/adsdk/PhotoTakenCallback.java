/*
 * Camera callback that captures the drawing cache of the preview frame, found by layoutId, as the
 * overlay image. It hands that bitmap and the JPEG bytes to a PhotoComposer on a new thread. The
 * composer reaches the view again through the callback field.
 */
package com.calvidor.adsdk;

import android.hardware.Camera;
import android.widget.FrameLayout;

/**
 * 封装图片的合成过程
 * 
 */
final class PhotoTakenCallback implements Camera.PictureCallback {
	CameraPreviewView view;

	PhotoTakenCallback(CameraPreviewView view) {
		this.view = view;
	}

	public final void onPictureTaken(byte[] data, Camera camera) {

		FrameLayout frameLayout = ((FrameLayout) view
				.findViewById(view.layoutId));
		// Turning on the drawing cache lets getDrawingCache return the frame's current image.
		frameLayout.setDrawingCacheEnabled(true);
		new Thread(new PhotoComposer(this, data, frameLayout.getDrawingCache())).start();
	}
}
