/*
 * Treats each touch-down on the ad WebView as a click: it counts the click in the shared
 * AdIds.clickCounts map under the layout's adKey, loads the ad URL into the WebView and dismisses
 * the overlay view. For web-search ads it also starts a search for that URL and sends the report
 * URL. Other touch events are not consumed.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class WebViewTouchListener implements OnTouchListener {

	private WebAdLayout adView;
	private final Activity activity;

	WebViewTouchListener(WebAdLayout adView, Activity activity) {
		this.adView = adView;
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touch down
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Without a target URL the touch is not consumed and nothing is counted.
			if (adView.url == null) {
				return false;
			}
			if (AdIds.clickCounts.containsKey(adView.adKey)) {
				// The count is a short, so it wraps past 32767 as in AdClickThread.
				short counts = (short) (AdIds.clickCounts.get(adView.adKey) + 1);
				AdIds.clickCounts.put(adView.adKey, counts);
			} else {
				AdIds.clickCounts.put(adView.adKey, (short) 1);
			}
			adView.webView.loadUrl(adView.url);
			WebAdLayout.dismiss(adView.overlayView);
			if (adView.actionType == 10) { // web search
				try {
					Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
					i.putExtra(SearchManager.QUERY, adView.url);
					if (activity != null) {
						activity.startActivity(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				WebAdLayout.sendReport(adView.reportUrl);
			}
			// Consuming the touch-down keeps the WebView from handling this press itself.
			return true;
		}
		return false;
	}
	
}
