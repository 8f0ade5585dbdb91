/*
 * Runnable that holds a URL and an activity and, when run, passes them to downloadFile on the
 * client's adView, on whichever thread runs it.
 */
package com.calvidor.adsdk;

import android.app.Activity;

final class DownloadFileTask implements Runnable {

	DownloadFileTask(final BrowserWebViewClient owner, final String url, final Activity activity) {
		this.client = owner;
		this.url = url;
		this.activity = activity;
	}

	public final void run() {
		client.adView.downloadFile(url, activity);
	}

	private BrowserWebViewClient client;
	private final Activity activity;
	private final String url;
}
