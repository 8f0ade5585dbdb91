package com.calvidor.adsdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 
 * Requests a splash ad in a background thread and reports the result to the
 * splash ad listener.
 * 
 */
final class SplashAdTask extends AsyncTask {

	private byte adSlot = 0;
	private AdDisplayer adUtil;

	public SplashAdTask(AdDisplayer adUtil, byte adSlot,
			boolean onlyRealTime) {
		this.adUtil = adUtil;
		this.adSlot = adSlot;
	}

	/**
	 * 
	 * Async Thread to request
	 * 
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return AdDisplayer.requestFSAd(
				(Context) params[0], adSlot);
	}

	/**
	 * The result is reported on the UI thread, so the listener may display the ad at once. A
	 * received ad is kept as the displayer's current ad.
	 */
	@Override
	protected void onPostExecute(Object result) {
		FSAd ad = (FSAd) result;
		if (ad != null) {
			if (ad.getError() != null) {
				if (adUtil.fsListener != null) {
					adUtil.fsListener.onFailedToReceiveAd(ad
							.getError());
				}
			} else {
				adUtil.fsAd = ad;
				if (adUtil.fsListener != null) {
					adUtil.fsListener.onReceiveAd(ad);
				}
			}
		} else {
			if (adUtil.fsListener != null) {
				ErrorCode adError = new ErrorCode(-22,
						"ERR_SOCKET_TIMEOUT");
				adUtil.fsListener.onFailedToReceiveAd(adError);
			}
		}
	}
}
