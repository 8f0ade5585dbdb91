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
	private FSAdUtil adUtil;

	public SplashAdTask(FSAdUtil adUtil, byte adSlot,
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
		boolean b = false;
		FSAd ad = FSAdUtil.requestFSAd(
				(Context) params[0], adSlot);
		if (ad != null) {
			if (ad.getError() != null) {
				if (adUtil.splashAdListener != null) {
					adUtil.splashAdListener.onFailedToReceiveAd(ad
							.getError());
				}
				b =  false;
			} else {
				if (adUtil.splashAdListener != null) {
					adUtil.splashAdListener.onReceiveAd(ad);
				}
				b =  true;
			}
		} else {
			if (adUtil.splashAdListener != null) {
				ErrorCode adError = new ErrorCode(-22,
						"ERR_SOCKET_TIMEOUT");
				adUtil.splashAdListener.onFailedToReceiveAd(adError);
			}
			b =  false;
		}
		return b;
	}
}
