/*
 * Loads the layout's reload URL into its WebView, but only for clicks on the reload button and
 * only when that URL is non-null and non-empty.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class ReloadClickListener implements OnClickListener {

	private WebAdLayout adView;

	ReloadClickListener(WebAdLayout adView) {
		this.adView = adView;
	}

	public void onClick(View v) {
		if (v == adView.reloadButton) {
			if (adView.getReloadUrl() != null)
				if (adView.getReloadUrl().length() != 0)
					adView.webView.loadUrl(adView.getReloadUrl());
		}
	}

}
