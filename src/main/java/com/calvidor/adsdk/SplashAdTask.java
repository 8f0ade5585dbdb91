/*
 * Requests a full-screen ad for one slot on a background thread and passes the result to the
 * displayer's fsListener. A reply that carries an error reaches onFailedToReceiveAd. A good ad is
 * stored in the displayer's fsAd field first, then sent to onReceiveAd. A null reply is reported
 * as code -22, ERR_SOCKET_TIMEOUT. The listener calls run on the worker thread, not the UI thread.
 */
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
	private AdDisplayer displayer;

	public SplashAdTask(AdDisplayer displayer, byte adSlot,
			boolean onlyRealTime) {
		this.displayer = displayer;
		this.adSlot = adSlot;
	}

	/**
	 * 
	 * Async Thread to request
	 * 
	 */
	@Override
	protected Object doInBackground(Object... params) {
		boolean received = false;
		// params[0] must be a Context; the request runs here, blocking until it returns.
		FSAd ad = AdDisplayer.requestFSAd(
				(Context) params[0], adSlot);
		if (ad != null) {
			if (ad.getError() != null) {
				if (displayer.fsListener != null) {
					displayer.fsListener.onFailedToReceiveAd(ad
							.getError());
				}
				received =  false;
			} else {
				displayer.fsAd = ad;
				if (displayer.fsListener != null) {
					displayer.fsListener.onReceiveAd(ad);
				}
				received =  true;
			}
		} else {
			if (displayer.fsListener != null) {
				ErrorCode adError = new ErrorCode(-22,
						"ERR_SOCKET_TIMEOUT");
				displayer.fsListener.onFailedToReceiveAd(adError);
			}
			received =  false;
		}
		// Boxed as a Boolean: true only when an ad without an error arrived.
		return received;
	}
}
