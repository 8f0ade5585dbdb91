/*
 * Click handler that moves the owning layout's web view forward one page in its history.
 */
package com.calvidor.adsdk;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
	ForwardClickListener(final WebAdLayout owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.webView.goForward();
	}

	private WebAdLayout owner;
}
