/*
 * Steps the displayer's web view back one page; with no history the click does nothing.
 */
package com.calvidor.adsdk;

import android.view.View;

/**
 * Back button of the displayer's bar.
 */
final class DisplayerBackListener implements View.OnClickListener {
	private AdDisplayer displayer;

	DisplayerBackListener(AdDisplayer displayer) {
		this.displayer = displayer;
	}

	public void onClick(View v) {
		if (displayer.webView.canGoBack()) {
			displayer.webView.goBack();
		}
	}
}
