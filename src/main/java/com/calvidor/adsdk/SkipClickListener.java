/*
 * On click, notifies the layout's skip listener first if one is set, then dismisses the layout, so
 * the listener runs before the view goes away.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class SkipClickListener implements OnClickListener {

	private WebAdLayout adView;

	SkipClickListener(WebAdLayout adView) {
		this.adView = adView;
	}

	public void onClick(View v) {
		if (adView.skipListener != null) {
			adView.skipListener.onAdSkip();
		}
		WebAdLayout.dismiss(adView, true);
	}

}
