/*
 * When clicked, closes the activity that holds the given WebAdLayout, then starts a 200 ms
 * fade-out on the layout. Nothing happens once the activity reference is empty.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

final class BrowserCloseClickListener implements View.OnClickListener {
	BrowserCloseClickListener(final WebAdLayout owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		boolean animate = true;

		final Activity activity = (Activity) owner.activityRef.get();
		if (activity != null) {
			if (animate) {
				final Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(200);
				activity.finish();
				owner.startAnimation(animation);
			} else
				activity.finish();
		}
	}

	private WebAdLayout owner;
}
