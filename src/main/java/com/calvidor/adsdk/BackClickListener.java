/*
 * Click handler that steps the owning layout's web view back one page in its history.
 */
package com.calvidor.adsdk;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	BackClickListener(final WebAdLayout owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.webView.goBack();
	}
	private WebAdLayout owner;
}
