package com.calvidor.adsdk;

final class PageStateRunnable implements Runnable {
	private BrowserWebViewClient client;
	PageStateRunnable(final BrowserWebViewClient client) {
		this.client = client;
	}
	public void run() {
		AdBrowserView.sendReport(client.adView.reportUrl);
	}
}
