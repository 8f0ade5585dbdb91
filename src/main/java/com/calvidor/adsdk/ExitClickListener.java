package com.calvidor.adsdk;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;

final class ExitClickListener implements OnClickListener {

    AdOverlay overlay;

	ExitClickListener (AdOverlay overlay) {
		this.overlay = overlay;
	}

    /**
     * hostContext must be an Activity; the casts below fail otherwise.
     */
    public final void onClick (View v) {

        // stop the service named by the hosting activity's intent
        ((Activity) AdOverlay.hostContext).stopService (((Activity) AdOverlay.hostContext).getIntent());

        // ignore further clicks on the content
        overlay.contentView.setClickable (false);

        // shrunk the display zone slowly
        // delay hiding overlay when shrinking ends
        overlay.shrinkAnimation.setDuration (3000L);
        overlay.shrinkAnimation.setRepeatMode (Animation.RESTART);
        // A repeat count of 4 means five runs of 3000 ms, 15 seconds in all.
        overlay.shrinkAnimation.setRepeatCount (4);
        overlay.contentView.startAnimation (overlay.shrinkAnimation);

        // close button will disappear and not clickable when zone shrinking starts
        overlay.exitButton.setVisibility (View.INVISIBLE);

        // Posted, so it runs on the UI thread once this click returns.
        overlay.post(new ExitFinishRunnable(this));
        return;
	}
}
