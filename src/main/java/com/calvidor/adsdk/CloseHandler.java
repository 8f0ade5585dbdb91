/*
 * Handler for CLOSE_WINDOW messages, sent by WebAdLayout.dismiss with animate set. It finishes the
 * layout's activity if the weak reference still holds it, then starts a 200 ms fade-out on the
 * layout.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

final class CloseHandler extends Handler {

	CloseHandler(WebAdLayout owner) {
		this.owner = owner;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case WebAdLayout.CLOSE_WINDOW:
			boolean animate = true;

			final Activity activity = (Activity) owner.activityRef.get();
			// If the activity has been collected there is nothing to close, so the message is
			// ignored.
			if (activity != null) {
				if (animate) {
					final Animation animation = new AlphaAnimation(1, 0);
					animation.setDuration(200);
					activity.finish();
					owner.startAnimation(animation);
				} else
					activity.finish();
			}
			break;
		}
	}

	private WebAdLayout owner;
}
