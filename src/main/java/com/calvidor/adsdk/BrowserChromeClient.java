/*
 * Chrome client for the ad browser WebView: it mirrors page titles and load progress onto the
 * activity of the owning WebAdLayout and passes every other callback straight to WebChromeClient's
 * default behavior.
 */
package com.calvidor.adsdk;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient {

	/**
	 * Source of the activity whose title and progress bar are updated.
	 */
	private WebAdLayout adView;

	BrowserChromeClient(WebAdLayout adView) {
		this.adView = adView;
	}

	/**
	 * These delegating overrides add nothing beyond the defaults.
	 */
	public void onCloseWindow(WebView window) {
		// delegate to super
		super.onCloseWindow(window);
	}

	public boolean onCreateWindow(WebView view, boolean dialog,
			boolean userGesture, Message resultMsg) {
		// delegate to super
		return super.onCreateWindow(view, dialog, userGesture, resultMsg);
	}

	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		// delegate to super
		return super.onJsAlert(view, url, message, result);
	}

	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		// delegate to super
		return super.onJsBeforeUnload(view, url, message, result);
	}

	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		// delegate to super
		return super.onJsConfirm(view, url, message, result);
	}

	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		// delegate to super
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	public void onReceivedIcon(WebView view, Bitmap icon) {
		// delegate to super
		super.onReceivedIcon(view, icon);
	}

	public void onRequestFocus(WebView view) {
		// delegate to super
		super.onRequestFocus(view);
	}

	public void onReceivedTitle(WebView view, String title) {
		// The activity title follows the loaded page's title.
		adView.getActivity().setTitle(title);
		// delegate to super
		super.onReceivedTitle(view, title);
	}

	public void onProgressChanged(WebView view, int newProgress) {
		// WebView reports progress as 0–100 while Activity.setProgress uses 0–10000, so 45 becomes
		// 4500.
		adView.getActivity().setProgress(newProgress*100);
		// delegate to super
		super.onProgressChanged(view, newProgress);
	}
}
