/*
 * After a photo is saved, re-enables the shutter button and restarts the camera preview; it is
 * posted to the preview view.
 */
package com.calvidor.adsdk;

/**
 * 拍摄完毕，使按钮恢复功能，在UI线程中运行
 * 
 */
final class ButtonEnablerTask implements Runnable {
	private PhotoComposer composer;

	ButtonEnablerTask(PhotoComposer composer) {
		this.composer = composer;
	}

	@Override
	public final void run() {
		composer.callback.view.shutterButton.setEnabled(true);
		composer.callback.view.preview.restart();
	}
}
