/*
 * Click handler that steps the layout's WebView forward one entry; BrowserWebViewClient hides the
 * button when there is none.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class GoForwardClickListener implements OnClickListener {

	private WebAdLayout adView;

	GoForwardClickListener(WebAdLayout adView) {
		this.adView = adView;
	}

	public void onClick(View v) {
		adView.webView.goForward();
	}
}
