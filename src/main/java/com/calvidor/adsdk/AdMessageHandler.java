/*
 * Creates a Handler bound to the calling thread's Looper, so that thread needs a Looper.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Handler;

public final class AdMessageHandler {

	protected AdMessageHandler(final WebAdLayout adView,
			final Activity activity) {
		new Handler();
	}
}
