/*
 * Click handler that steps the displayer's web view one page forward in its history, and does
 * nothing when there is no forward page.
 */
package com.calvidor.adsdk;

import android.view.View;

/**
 * Forward button of the displayer's bar.
 */
final class DisplayerForwardListener implements View.OnClickListener {
	private AdDisplayer displayer;

	DisplayerForwardListener(AdDisplayer displayer) {
		this.displayer = displayer;
	}

	public void onClick(View v) {
		if (displayer.webView.canGoForward()) {
			displayer.webView.goForward();
		}
	}
}
