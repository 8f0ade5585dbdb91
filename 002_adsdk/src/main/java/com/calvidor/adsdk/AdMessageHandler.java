package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Handler;

public final class AdMessageHandler {

	protected AdMessageHandler(final AdBrowserView adView,
			final Activity activity) {
		new Handler();
	}
}
