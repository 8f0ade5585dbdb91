/*
 * Fetches ad data for the overlay's image id, then either shows the overlay or reports failure to
 * its close handler and finishes the hosting activity. The context must be an Activity, because
 * the failure path casts it.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.Context;

final class AdFetchRunnable implements Runnable {

	private AdOverlay overlay;
	private Context context;
	
	public AdFetchRunnable (AdOverlay overlay, Context context) {
		this.overlay = overlay;
		this.context = context;
	}

    public final void run() {
        overlay.adData = AdIds.fetchAd (context,
                                            AdOverlay.imageId,
                                            (byte) 3);

        if (overlay.adData != null) {
            overlay.show();
        } else {
			if (overlay.closeHandler != null) {
				overlay.closeHandler.fail();
			}
            ((Activity) context).finish();
        }
    }

}
