/*
 * Animation listener that takes over when the browser layout's explode animation ends, starting a
 * short follow-up scale and giving focus to the layout's web view.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Ends the "explode" transition of the browser layout. The explosion stops at 90% of the size, so
 * the layout settles to its full size in a short second scale, and the page takes the focus.
 */
final class ExplodeAnimationListener implements AnimationListener {

	private WebAdLayout owner;

	ExplodeAnimationListener(WebAdLayout owner) {
		this.owner = owner;
	}

	public final void onAnimationStart(Animation animation) { }

	public final void onAnimationEnd(Animation animation) {
		// Scales from 90% to 100% around the layout's centre, with pivots 0.5 and 0.5 relative to
		// itself, so the last tenth eases in over 150 ms.
		final ScaleAnimation settle = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		settle.setDuration(150L);
		settle.setInterpolator(new DecelerateInterpolator());
		owner.startAnimation(settle);
		// webView can be null here, and then no focus is requested.
		if (owner.webView != null) {
			owner.webView.requestFocus();
		}
	}

	public final void onAnimationRepeat(Animation animation) { }

}
