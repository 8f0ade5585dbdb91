/*
 * Gives the ad web view a chrome client whose window-close and JavaScript alert handling pass
 * straight to the WebChromeClient defaults, with each override final.
 */
package com.calvidor.adsdk;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class AdChromeClient extends WebChromeClient {
	
	protected AdChromeClient(AdWebView view) {
		super();
	}

	@Override
	public final void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
