/*
 * Runnable that loads the owning layout's current url field into its web view.
 */
package com.calvidor.adsdk;

final class LoadUrlTask implements Runnable {

	LoadUrlTask(final WebAdLayout owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.webView.loadUrl(owner.url);
	}

	private WebAdLayout owner;
}
