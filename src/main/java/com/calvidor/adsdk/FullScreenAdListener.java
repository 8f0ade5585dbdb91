/*
 * Callback interface through which the full screen ad displayer reports ads that are received,
 * fail, finish loading or are dismissed.
 */
package com.calvidor.adsdk;

/**
 * Callbacks of the full screen ad displayer.
 */
public interface FullScreenAdListener {
	/**
	 * A full screen ad was received; it can now be shown with displayFullScreenAd.
	 */
	void onReceiveAd(FSAd ad);

	/**
	 * Reports a failed request; errorCode carries the numeric code and its name.
	 */
	void onFailedToReceiveAd(ErrorCode errorCode);

	/**
	 * The page of the received ad has finished loading.
	 */
	void onLoadAdComplete();

	/**
	 * The ad page closed itself.
	 */
	void onAdDismiss();

	/**
	 * The displayer window showing the ad was dismissed.
	 */
	void onDismissScreen(FSAd ad);
}
