package com.calvidor.adsdk;

import android.app.Activity;

final class DownloadFileTask implements Runnable {

	DownloadFileTask(final BrowserWebViewClient owner, final String gaid, final Activity activity) {
		this.client = owner;
		this.fileName = gaid;
		this.activity = activity;
	}

	public final void run() {
		client.adView.downloadFile(fileName, activity);
	}

	private BrowserWebViewClient client;
	private final Activity activity;
	private final String fileName;
}
