/*
 * Forwards a click to the overlay's close handler, and does nothing when none is set.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class CloseClickListener implements OnClickListener {
	
	private AdOverlay overlay;

	CloseClickListener (AdOverlay overlay) {
		this.overlay = overlay;
	}

    public final void onClick(View v) {
		if (overlay.closeHandler != null) {
			overlay.closeHandler.close();
		}
	}
}
