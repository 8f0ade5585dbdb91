/*
 * Shutter button handler: it takes a picture with the preview view's camera and picture callback,
 * and keeps the button disabled while the capture runs.
 */
package com.calvidor.adsdk;

import android.os.Environment;
import android.view.View;

import java.io.File;

/**
 * 拍摄按钮，拍照期间禁用按钮
 * 
 */
final class ShutterClickListener implements View.OnClickListener {
	private CameraPreviewView view;

	ShutterClickListener(CameraPreviewView view) {
		this.view = view;
	}

	/**
	 * The button comes back through ButtonEnablerTask once the photo is composed, or here at once
	 * if the picture cannot be taken.
	 */
	public final void onClick(View v) {
		// Without a camera the click is ignored, and the button stays enabled.
		if (view.camera == null) {
			return;
		}
		// PhotoComposer saves under adwo on external storage.
		new File(Environment.getExternalStorageDirectory(), "adwo").mkdirs();
		// Disabling happens before takePicture, so a second tap cannot start another capture.
		view.shutterButton.setEnabled(false);
		try {
			view.camera.takePicture(null, null, view.pictureCallback);
		} catch (Exception e) {
			e.printStackTrace();
			view.shutterButton.setEnabled(true);
		}
	}
}
