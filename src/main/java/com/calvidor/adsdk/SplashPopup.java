/*
 * Shows a splash ad in a WebView that stays invisible until its page loads, centred in a
 * transparent full-screen layout inside the popup window. SplashWebViewClient shows the view when
 * loading finishes and sends message 101 to handler after displaySeconds. DismissHandler then
 * closes the window and calls dismissListener. invoke closes the popup in the same way; it is the
 * AdCallback method this popup offers to the ad view.
 */
package com.calvidor.adsdk;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.RelativeLayout;

final class SplashPopup extends AnchoredPopup implements AdCallback {

	/**
	 * Seconds the loaded page stays up before it closes itself. SplashWebViewClient reads this
	 * when the page finishes loading, so a change must be made before then.
	 */
	int displaySeconds = 5;
	WebView webView;
	AdDismissListener dismissListener;

	protected SplashPopup(View anchor, AdwoAdView adView) {
		super(anchor);

		// Hands this popup to the ad view as its AdCallback.
		adView.setDetachedFromWindowListener(this);
	}

	@Override
	protected final void init() {

		RelativeLayout topRelative = new RelativeLayout(anchor.getContext());
		topRelative.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		topRelative.setLayoutParams(topParams);

		RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dialogParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Others
		webView = new WebView(anchor.getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Set web view client
		webView.setWebViewClient(new SplashWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.getSettings().setLightTouchEnabled(true);
		webView.requestFocusFromTouch();

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Hidden until the page has finished loading
		webView.setVisibility(View.INVISIBLE);

		topRelative.addView(webView, dialogParams);

		contentView = topRelative;
		this.popupWindow.setContentView(contentView);
	}

	/**
	 * DismissHandler calls Handler's no-argument constructor, which binds to the Looper of the
	 * thread building this popup. That thread must have a Looper, such as the UI thread.
	 */
	Handler handler = new DismissHandler(this);

	@Override
	public final void invoke() {

		this.popupWindow.dismiss();

		// If register dismiss listener
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

}
