package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class GoBackClickListener implements OnClickListener {

	private AdBrowserView adView;

	GoBackClickListener(AdBrowserView adView) {
		this.adView = adView;
	}

	public void onClick(View v) {
		adView.webView.goBack();
	}

}
