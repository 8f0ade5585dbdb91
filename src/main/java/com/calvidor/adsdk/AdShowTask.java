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
    private AdFetchTask fetchTask;

    /**
     * Ad item.
     */
    private final AdItem adInfo;

    /**
     * Ad web view.
     */
    private final AdWebView adContainer;

    /**
     * The ad view's visibility when the ad arrived.
     */
    private final int visibility;

    /**
     * Whether this is the view's first ad: it fades in; a later one flips in.
     */
    private final boolean first;

    /**
     * Context for current application.
     */
    private final Context context;

    /**
     * Constructor.
     */
    AdShowTask(AdFetchTask task, AdItem item, AdWebView container, int adVisibility, boolean firstAd,
               Context cont) {
        fetchTask = task;
        adInfo = item;
        adContainer = container;
        visibility = adVisibility;
        first = firstAd;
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
                fetchTask.adView.addView(adContainer);
                // A visible ad view animates the new container in. A hidden one only records it as
                // the current ad, with no animation.
                if (visibility == View.VISIBLE) {
                    if (first) {
                        fetchTask.adView.applyFadeIn(adContainer);
                    } else {
                        fetchTask.adView.applyRotation(adContainer);
                    }
                } else {
                    fetchTask.adView.ad = adContainer;
                }
            } else {
                // The ad view is hidden while the overlay presents the ad.
                // Hiding drops the old ad, so the new one is added after: it anchors the popup
                // and is the current ad.
                fetchTask.adView.setVisibility(View.INVISIBLE);
                fetchTask.adView.addView(adContainer);
                fetchTask.adView.ad = adContainer;
                SplashPopup overlay = new SplashPopup(adContainer, fetchTask.adView);
                String url = adInfo.getClickUrl();
                if (overlay.webView != null) {
                    overlay.webView.loadUrl(url);
                }
                // getLocationOnScreen fills x then y. With screenHeight 800, a y of 400 or less
                // counts as the upper half.
                int[] location = new int[2];
                fetchTask.adView.getLocationOnScreen(location);
                // show above the ad view when it sits in the upper half of the screen
                if (location[1] <= (fetchTask.adView.screenHeight / 2.0F)) {
                    overlay.show(true);
                } else {
                    overlay.show(false);
                }
                overlay.dismissListener = fetchTask.adView;
            }
        } catch (Exception e) {
            Log.e("Adwo SDK", e.toString());
            e.printStackTrace();
        } finally {
            // This is cleared in finally, so a failure while showing still ends the pending
            // request.
            fetchTask.adView.requestingFreshAd = false;
        }

        // The per-id display count grows even when showing failed, because this runs after the try
        // block.
        if (AdIds.adCounts.containsKey(adInfo.adId)) {
            short count = AdIds.adCounts.get(adInfo.adId);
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
                if (fetchTask.adView.filterApps(context, track)) {
                    AdSizes.lastAdId = adInfo.adId;
                }
            }
        }
    }
}
