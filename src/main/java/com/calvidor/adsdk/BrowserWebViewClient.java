/*
 * Decides how links inside the ad's WebView are handled and keeps the owning WebAdLayout's
 * navigation buttons in step. Phone, SMS and market links go to other apps, APK and image links
 * are fetched on worker threads, and media links open a player; all of these return true so the
 * WebView does not load them. Other links start an AdDisplayTask and return false so the WebView
 * loads them itself. After each page load the back and forward buttons follow the history and the
 * tracking URL is reported.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserWebViewClient extends WebViewClient {

	/**
	 * Package-visible so worker runnables such as PageStateRunnable can reach the layout through
	 * the client.
	 */
	WebAdLayout adView;

	BrowserWebViewClient(WebAdLayout adView) {
		this.adView = adView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView v, String url) {
		if (url != null) {
			// Intents are started from the WebView's own activity.
			Activity activity = (Activity) v.getContext();
			if (activity == null) {
				return false;
			}
			try {
				Intent intent = null;
				Uri uri = Uri.parse(url);
				// A URL without a scheme makes getScheme return null; the exception is caught
				// below and false lets the WebView load the URL.
				if (uri.getScheme().equalsIgnoreCase("tel")) {
					intent = new Intent(Intent.ACTION_DIAL, uri);
					try {
						if (activity != null) {
							activity.startActivity(intent);
						}
					} catch (android.content.ActivityNotFoundException e) {
						/* Ignore */
					}
					return true;
				} else if (uri.getScheme().equalsIgnoreCase("sms")) {
					intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						if (activity != null) {
							activity.startActivity(intent);
						}
					} catch (android.content.ActivityNotFoundException e) {
						/* Ignore */
					}
					return true;
				} else if (uri.getScheme().equalsIgnoreCase("market")
						|| url.toLowerCase().startsWith(
								"http://market.android.com")
						|| url.toLowerCase().startsWith(
								"https://market.android.com")) {
					intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						if (activity != null) {
							activity.startActivity(intent);
						}
					} catch (android.content.ActivityNotFoundException e) {
						/* Ignore */
					}
					return true;
				} else if (uri.getScheme().equalsIgnoreCase("http")
						&& url.toLowerCase().endsWith(".apk")) {
					new Thread(new DownloadFileTask(this,url, activity)).start();
					return true;
				} else if (uri.getScheme().equalsIgnoreCase("http")
						&& (url.toLowerCase().endsWith(".jpeg") ||
								url.toLowerCase().endsWith(".gif") ||
								url.toLowerCase().endsWith(".png") ||
								url.toLowerCase().endsWith(".jpg") ||
								url.toLowerCase().endsWith(".bmp"))) {
					new Thread(new ImageDownloadRunnable(this,url,activity)).start();
					return true;					
				} else if (url.endsWith(".3gp") || url.endsWith(".mp3")
						|| url.endsWith(".mp4") || url.endsWith(".mpeg")
						|| url.endsWith(".wav")) {
					// Media opens in an external player in a new task; afterwards
					// PageStateRunnable sends reportUrl on its own thread.
					intent = new Intent(android.content.Intent.ACTION_VIEW);
					// Fire off an intent to initiate the music/video player.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String mimeType = AdSizes.getMimeType(url);
					intent.setDataAndType(Uri.parse(url), mimeType);
					try {
						if (activity != null) {
							activity.startActivity(intent);
						}
					} catch (ActivityNotFoundException e) {
						// Do nothing
					}
					(new Thread(new PageStateRunnable(this))).start();
					return true;
				}
				(new Thread(new AdDisplayTask(this))).start();
					// Any other link is loaded by the WebView itself while AdDisplayTask runs on a
					// separate thread.
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// INVISIBLE rather than GONE keeps each button's space in the layout while it is hidden.
		if (adView.webView.canGoBack()) {
			if (adView.backButton != null) {
				adView.backButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (adView.backButton != null) {
				adView.backButton.setVisibility(View.INVISIBLE);
			}
		}
		if (adView.webView.canGoForward()) {
			if (adView.forwardButton != null) {
				adView.forwardButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (adView.forwardButton != null) {
				adView.forwardButton.setVisibility(View.INVISIBLE);
			}
		}
		// Each finished page load sends the tracking URL again.
		WebAdLayout.sendReport(adView.getTrackingUrl());
	}

}
