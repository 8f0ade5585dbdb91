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
		boolean b = false;
		FSAd ad = AdDisplayer.requestFSAd(
				(Context) params[0], adSlot);
		if (ad != null) {
			if (ad.getError() != null) {
				if (adUtil.fsListener != null) {
					adUtil.fsListener.onFailedToReceiveAd(ad
							.getError());
				}
				b =  false;
			} else {
				adUtil.fsAd = ad;
				if (adUtil.fsListener != null) {
					adUtil.fsListener.onReceiveAd(ad);
				}
				b =  true;
			}
		} else {
			if (adUtil.fsListener != null) {
				ErrorCode adError = new ErrorCode(-22,
						"ERR_SOCKET_TIMEOUT");
				adUtil.fsListener.onFailedToReceiveAd(adError);
			}
			b =  false;
		}
		return b;
	}
}
