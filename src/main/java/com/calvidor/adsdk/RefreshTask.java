/*
 * A timer task that asks the ad view for a new ad each time its timer fires.
 */
package com.calvidor.adsdk;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private AdwoAdView adView;

    RefreshTask(AdwoAdView adView) {
        this.adView = adView;
    }

    public final void run() {
        adView.requestAd();
    }

}
