/*
 * Wraps a single WebAdLayout.startDownload call so it can be posted as a Runnable; the client's
 * adView is read when the task runs, not when it is built.
 */
package com.calvidor.adsdk;

import android.app.Activity;

final class ImageDownloadRunnable implements Runnable {

	private BrowserWebViewClient client;
	private final String url;
	private final Activity activity;

	ImageDownloadRunnable(final BrowserWebViewClient client,
			final String url, final Activity activity) {
		this.client = client;
		this.url = url;
		this.activity = activity;
	}

	public void run() {
		WebAdLayout.startDownload(client.adView, url, activity);
	}
}
