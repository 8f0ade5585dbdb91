/*
 * Handles message 6 on the main looper. It reads the audio monitor's peak amplitude, passes it to
 * the page as a fraction through a JavaScript call and posts message 6 again after powerInterval.
 * The polling stops once audioMonitor is null.
 */
package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 发送音量的任务，在UI线程中运行
 * 
 */
final class AudioPowerHandler extends Handler {
	private AdDisplayer displayer;

	AudioPowerHandler(AdDisplayer displayer) {
		super(Looper.getMainLooper());
		this.displayer = displayer;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 6:
			if (displayer.audioMonitor != null) {
				int maxAmplitude = displayer.audioMonitor.getMaxAmplitude();
				// 32767 is the largest 16-bit sample value, so a peak of 16383 is sent as about
				// 0.5.
				double lastPower = maxAmplitude / 32767.0;
				displayer.webView.loadUrl("javascript:adwoFetchAudioPower("
						+ lastPower + ");");
				displayer.powerHandler.sendEmptyMessageDelayed(6,
						displayer.powerInterval);
			}
			break;
		default:
			break;
		}
	}
}
