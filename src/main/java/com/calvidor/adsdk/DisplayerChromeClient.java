/*
 * Location prompts go to WebChromeHandler.askLocation with the displayer's static context. Custom
 * views from the page are shown in a full screen dialog kept in displayer.videoDialog. The
 * callback stored here lets either the dismiss path or onHideCustomView close the video once.
 */
package com.calvidor.adsdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the displayer's web view: asks the user for the page's location requests and plays
 * full screen video in the displayer's video dialog.
 */
final class DisplayerChromeClient extends WebChromeClient {
	private AdDisplayer displayer;
	private WebChromeClient.CustomViewCallback videoCallback;

	DisplayerChromeClient(AdDisplayer displayer) {
		this.displayer = displayer;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		WebChromeHandler.askLocation(AdDisplayer.context, origin, callback);
	}

	/**
	 * The video view goes into a full screen dialog; closing the dialog (also by
	 * dismissDisplayer) ends the custom view.
	 */
	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Only one video dialog is kept at a time; an open one is closed before the new one
		// replaces it.
		if (displayer.videoDialog != null) {
			displayer.videoDialog.dismiss();
		}
		videoCallback = callback;
		Dialog dialog = new Dialog(AdDisplayer.context,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (videoCallback != null) {
					// The field is cleared before the callback runs, so the hidden notice fires
					// once even if dismiss runs again.
					WebChromeClient.CustomViewCallback cb = videoCallback;
					videoCallback = null;
					cb.onCustomViewHidden();
				}
			}
		});
		displayer.videoDialog = dialog;
		dialog.show();
	}

	@Override
	public void onHideCustomView() {
		if (displayer.videoDialog != null) {
			Dialog dialog = displayer.videoDialog;
			// The field and the callback are cleared before dismiss, so the dismiss listener finds
			// no callback. The page, which asked to hide the view, is not told again.
			displayer.videoDialog = null;
			videoCallback = null;
			dialog.dismiss();
		}
	}
}
