package com.calvidor.adsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
		
		String lowerUrl = url.toLowerCase();
		if (lowerUrl != null) {
			if (lowerUrl.startsWith("http") || lowerUrl.startsWith("https")) {
				if (!(lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".wav")
						|| lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".3gp")
						|| lowerUrl.endsWith(".mpeg") || lowerUrl.endsWith(".apk"))) {
					if (lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".gif")
							|| lowerUrl.endsWith(".png") || lowerUrl.endsWith(".bmp")
							|| lowerUrl.endsWith(".jpg")) {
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
}
