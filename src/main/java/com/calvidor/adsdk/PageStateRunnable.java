/*
 * Sends the owning layout's reportUrl through WebAdLayout.sendReport, so BrowserWebViewClient can
 * report off the UI thread.
 */
package com.calvidor.adsdk;

final class PageStateRunnable implements Runnable {
	private BrowserWebViewClient client;
	PageStateRunnable(final BrowserWebViewClient client) {
		this.client = client;
	}
	public void run() {
		WebAdLayout.sendReport(client.adView.reportUrl);
	}
}
