/*
 * Click handler that steps the layout's WebView back one history entry; BrowserWebViewClient hides
 * the button when there is none.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class GoBackClickListener implements OnClickListener {

	private WebAdLayout adView;

	GoBackClickListener(WebAdLayout adView) {
		this.adView = adView;
	}

	public void onClick(View v) {
		adView.webView.goBack();
	}

}
