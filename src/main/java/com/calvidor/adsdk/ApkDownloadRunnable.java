package com.calvidor.adsdk;

import android.app.Activity;

final class ApkDownloadRunnable implements Runnable {

	private BrowserWebViewClient client;
	private final String url;
	private final Activity activity;

	ApkDownloadRunnable(final BrowserWebViewClient client,
			final String url, final Activity activity) {
		this.client = client;
		this.url = url;
		this.activity = activity;
	}

	public void run() {
		WebAdLayout.startDownload(client.adView, url, activity);
	}
}
