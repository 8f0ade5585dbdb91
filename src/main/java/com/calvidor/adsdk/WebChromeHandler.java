/*
 * Chrome client for the layout's web view: it mirrors the page title and load progress onto the
 * owning activity and turns geolocation prompts into an allow or deny dialog. Every callback
 * reaches the activity through getActivity, which reads a weak reference.
 */
package com.calvidor.adsdk;

import android.app.AlertDialog;
import android.content.Context;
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
		// WebView reports progress from 0 to 100 and Activity.setProgress takes 0 to 10000, so 50
		// percent becomes 5000.
		owner.getActivity().setProgress(progress * 100);
		super.onProgressChanged(view, progress);
	};

	public final void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// The page's request waits until the user answers the dialog.
		askLocation(owner.getActivity(), origin, callback);
	}

	/** The user decides whether the page's origin may read the location; the answer is not kept. */
	static void askLocation(final Context context, final String origin, final GeolocationPermissions.Callback callback) {
		// Cancelling with back or an outside tap counts as a denial, so the callback always gets
		// an answer.
		new AlertDialog.Builder(context).setMessage(origin + " 想要获取您的位置")
				.setPositiveButton("允许", (dialog, which) -> callback.invoke(origin, true, false))
				.setNegativeButton("拒绝", (dialog, which) -> callback.invoke(origin, false, false))
				.setOnCancelListener(dialog -> callback.invoke(origin, false, false)).show();
	}

	private WebAdLayout owner;
}
