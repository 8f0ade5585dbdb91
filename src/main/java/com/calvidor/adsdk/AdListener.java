/*
 * Callbacks through which an ad view reports received ads and failures to the host.
 */
package com.calvidor.adsdk;

public interface AdListener {

    void onFailedToReceiveRefreshedAd(AdwoAdView view);

    void onReceiveAd(AdwoAdView view);

	void onFailedToReceiveAd(AdwoAdView view);

	void onFailedToReceiveAd(AdwoAdView view, ErrorCode errorCode);

}
