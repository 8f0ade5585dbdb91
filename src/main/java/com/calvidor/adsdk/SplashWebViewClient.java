/*
 * Reacts to the splash WebView's page events. When the page finishes it shows the view and
 * schedules message 101 after displaySeconds. On a load error it hides the view and sends 101 at
 * once. Both paths reach DismissHandler, which closes the popup.
 */
package com.calvidor.adsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class SplashWebViewClient extends WebViewClient {

	private SplashPopup splashView;

	protected SplashWebViewClient(SplashPopup splashView) {
		this.splashView = splashView;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (splashView.webView != null) {
			splashView.webView.setVisibility(View.VISIBLE);
		}
		
		// Delay in milliseconds: the default 5 seconds gives 5000.
		splashView.handler.sendEmptyMessageDelayed(101,
				splashView.displaySeconds * 1000);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (splashView.webView != null) {
			// GONE rather than INVISIBLE, so the failed view takes no layout space.
			splashView.webView.setVisibility(View.GONE);
		}
		
		splashView.handler.sendEmptyMessage(101);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}
}
