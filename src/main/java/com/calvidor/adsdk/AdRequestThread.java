/*
 * Runs in the background to fetch one ad for an AdwoAdView. If the ad is new, it builds an
 * AdContentView and posts an AdContentSwapper to AdwoAdView.handler to install it. The view's
 * adContent, loading and listener fields are shared with other code, and the compare-and-build
 * step holds the view's monitor. Each run calls at most one of onReceiveAd,
 * onFailedToReceiveRefreshedAd or onFailedToReceiveAd.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

final class AdRequestThread extends Thread {

	AdRequestThread(final AdwoAdView myAdwoAdView) {
		super();
		this.view = myAdwoAdView;

	}

	public final void run() {

		try {
			final Context context = view.getContext();
			final AdItem ad = AdIds.fetchAd(context, AdwoAdView.imgid, (byte) 0);
			if (ad != null) {
				synchronized (view) { // setVisibility drops adContent under the same lock
					// An ad counts as new when nothing is shown yet or when it is not equal to the
					// shown content's data; an equal ad is reported as a failed refresh.
					if (view.adContent == null || !ad.equals(view.adContent.getAdData())) {

						// 提供广告内容给子视图
						boolean start = view.adContent == null;
						// getVisibility reports GONE while the view has no content; requestAd has
						// checked that the view itself is visible, so the first ad is shown.
						final int visibility = start ? View.VISIBLE : view.getVisibility();
						final AdContentView content = new AdContentView(ad, context, AdwoAdView.getAdWidth(), AdwoAdView.getAdHeight(), view.getResources().getDisplayMetrics().density);
						content.setBackgroundColor(view.getBackgroundColor());
						content.applyTextColor(view.getTextColor());
						content.setVisibility(visibility);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdwoAdView.getAdWidth(), AdwoAdView.getAdHeight());
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						content.setLayoutParams(params);

						if (view.listener != null) {
							// Listener exceptions are swallowed so that the swap below is still
							// posted.
							try {
								view.listener.onReceiveAd(view);
							} catch (Exception e) {
							}
						}
						// On this path loading stays set; this method clears it only when no new
						// content results.
						AdwoAdView.handler.post(new AdContentSwapper(this, content, visibility, start));
					} else {
						view.loading = false;

						if (view.listener != null) {
							try {
								view.listener.onFailedToReceiveRefreshedAd(view);
							} catch (Exception e) {
							}
						}
					}
				}
			} else {
				if (view.listener != null) {
					try {
						view.listener.onFailedToReceiveAd(view);
					} catch (Exception e) {// 提供广告回调接口给开发者
						Log.w("Adwo SDK", e.toString());
					}
				}

				view.loading = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			view.loading = false;
		}
	}

	/**
	 * The target view: it supplies the context, colors and callbacks, and it is also the lock.
	 */
	AdwoAdView view;
}
