package com.calvidor.adsdk;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeHandler extends WebChromeClient {
	WebChromeHandler(final WebAdLayout owner) {
		super();
		this.owner = owner;
	}

	public final void onReceivedTitle(WebView view, String title) {
		owner.getActivity().setTitle(title);
		super.onReceivedTitle(view, title);
	}

	public final void onProgressChanged(WebView view, int progress) {
		owner.getActivity().setProgress(progress * 100);
		super.onProgressChanged(view, progress);
	};

	public final void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		callback.invoke(origin, true, false);
	}

	private WebAdLayout owner;
}
