package com.calvidor.adsdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.List;

/**
 * Task for a new ad item.
 *
 */
final class AdShowTask implements Runnable {

    /**
     * Task that fetched the ad.
     */
    private AdFetchTask adData;

    /**
     * Ad item.
     */
    private final AdItem adInfo;

    /**
     * Ad web view.
     */
    private final AdWebView adContainer;

    /**
     * Status of ad fetch task.
     */
    private final int adType;

    /**
     * Flag of Animation.
     */
    private final boolean animated;

    /**
     * Context for current application.
     */
    private final Context context;

    /**
     * Constructor.
     */
    AdShowTask(AdFetchTask task, AdItem item, AdWebView container, int type, boolean anim,
               Context cont) {
        adData = task;
        adInfo = item;
        adContainer = container;
        adType = type;
        animated = anim;
        context = cont;
    }

    /**
     * Shows the ad in the ad view, then records its display and reports its beacons.
     */
    @Override
    public final void run() {
        try {
            // Without both a download URL and a click URL the ad is shown inline in the ad view.
            // Otherwise it is shown in an overlay popup that loads the click URL.
            if (null == adInfo.getDownloadUrl() || null == adInfo.getClickUrl()) {
                adData.adView.addView(adContainer);
                // Type 0 animates the new container in. Any other type only records it as the
                // current ad, with no animation.
                if (adType == 0) {
                    if (animated) {
                        adData.adView.applyFadeIn(adContainer);
                    } else {
                        adData.adView.applyRotation(adContainer);
                    }
                } else {
                    adData.adView.ad = adContainer;
                }
            } else {
                // The ad view is hidden while the overlay presents the ad.
                // Hiding drops the old ad, so the new one is added after: it anchors the popup
                // and is the current ad.
                adData.adView.setVisibility(View.INVISIBLE);
                adData.adView.addView(adContainer);
                adData.adView.ad = adContainer;
                SplashPopup overlay = new SplashPopup(adContainer, adData.adView);
                String url = adInfo.getClickUrl();
                if (overlay.webView != null) {
                    overlay.webView.loadUrl(url);
                }
                // getLocationOnScreen fills x then y. With screenHeight 800, a y of 400 or less
                // counts as the upper half.
                int[] location = new int[2];
                adData.adView.getLocationOnScreen(location);
                // show above the ad view when it sits in the upper half of the screen
                if (location[1] <= (adData.adView.screenHeight / 2.0F)) {
                    overlay.show(true);
                } else {
                    overlay.show(false);
                }
                overlay.dismissListener = adData.adView;
            }
        } catch (Exception e) {
            Log.e("Adwo SDK", e.toString());
            e.printStackTrace();
        } finally {
            // This is cleared in finally, so a failure while showing still ends the pending
            // request.
            adData.adView.requestingFreshAd = false;
        }

        // The per-id display count grows even when showing failed, because this runs after the try
        // block.
        if (AdIds.adCounts.containsKey(adInfo.adId)) {
            short count = (Short) AdIds.adCounts.get(adInfo.adId);
            AdIds.adCounts.put(adInfo.adId, (short) (count + 1));
        } else {
            AdIds.adCounts.put(adInfo.adId, (short) 1);
        }

        int siz;
        // Each click URL is passed to AdIds.ping once, in list order. A null or empty list does
        // nothing.
        if (null != adInfo.clicks && 0 != (siz = adInfo.clicks.size())) {
            for (int i = 0; i < siz; i++) {
                AdIds.ping((String) adInfo.clicks.get(i));
            }
        }

        if (null != adInfo.trackers && 0 < adInfo.trackers.size()) {
            // lastAdId becomes this ad's id if filterApps accepts any tracker. Later matches set
            // the same value again.
            for (String track : (List<String>) adInfo.trackers) {
                if (adData.adView.filterApps(context, track)) {
                    AdSizes.lastAdId = adInfo.adId;
                }
            }
        }
    }
}
