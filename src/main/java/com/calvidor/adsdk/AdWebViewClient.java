package com.calvidor.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.StringTokenizer;

public final class AdWebViewClient extends WebViewClient {
	
	private AdWebView owner;

	protected AdWebViewClient(AdWebView view) {
		super();
		owner = view;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		this.owner.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Tests use the lower-cased copy, while the original url is what gets loaded or parsed, so
		// case in paths and command values is kept.
		String lowerUrl = url.toLowerCase();
		if (lowerUrl.startsWith("adwo://")) {
			return runCommand(url.substring(7));
		}
		if (lowerUrl != null) {
			// startsWith("http") already covers https urls.
			if (lowerUrl.startsWith("http") || lowerUrl.startsWith("https")) {
				// Returning false for these media and package links leaves them to the WebView's
				// default handling.
				if (!(lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".wav")
						|| lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".3gp")
						|| lowerUrl.endsWith(".mpeg") || lowerUrl.endsWith(".apk"))) {
					if (lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".gif")
							|| lowerUrl.endsWith(".png") || lowerUrl.endsWith(".bmp")
							|| lowerUrl.endsWith(".jpg")) {
						// true marks image links as handled without loading anything.
						return true;
					}
					owner.loadUrl(url);
					return true;
				}
			} else if (lowerUrl.startsWith("tel") || lowerUrl.startsWith("sms")
					|| lowerUrl.startsWith("market")) {
				
			}
		}
		return false;
	}

	/**
	 * Runs a banner page command, "name&key_value&...", through the banner's BannerHandler. A
	 * malformed command returns false.
	 */
	private boolean runCommand(String command) {
		try {
			// E.g. adwoVibrate&time_3 gives the name adwoVibrate and the token time_3; the count
			// is decoded from the text after the first underscore, so the phone vibrates for 3000
			// ms.
			StringTokenizer tokenizer = new StringTokenizer(command, "&");
			String name = tokenizer.nextToken();
			if ("adwoVibrate".equalsIgnoreCase(name)) {
				if (!AdWebView.busy) {
					String text = tokenizer.nextToken();
					int count = Integer.decode(text.substring(text.indexOf("_") + 1));
					// busy is set before vibrating, so further vibrate or audio commands are
					// skipped while it stays set.
					AdWebView.busy = true;
					owner.vibrator = (Vibrator) owner.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					owner.vibrator.vibrate(1000L * count);
					// message 1 stops the vibration once it has run
					owner.handler.sendEmptyMessageDelayed(1, 1000L * count);
				}
			} else if ("adwoPlayAudio".equalsIgnoreCase(name)) {
				if (!AdWebView.busy) {
					String text = tokenizer.nextToken();
					int count = Integer.decode(text.substring(text.indexOf("_") + 1));
					text = tokenizer.nextToken();
					// E.g. adwoPlayAudio&n_2&src_a.mp3 stores 2 as maxCount, resets count and
					// posts a.mp3 as the object of message 2.
					owner.maxCount = count;
					owner.count = 0;
					owner.handler.sendMessage(owner.handler.obtainMessage(2, text.substring(text.indexOf("_") + 1)));
				}
			} else if ("adwoBannerRestore".equalsIgnoreCase(name)) {
				owner.handler.sendEmptyMessage(3);
			} else if ("adwoCloseAd".equalsIgnoreCase(name)) {
				owner.handler.sendEmptyMessage(4);
			}
			// Unknown command names still return true, so the link is consumed with no effect.
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
