/*
 * Animation listener that acts only when the animation ends, giving focus to the browser layout's
 * web view; SlideUpAnimationListener reuses it unchanged.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * Ends the "toptobottom" transition of the browser layout: the page slid in from the top and now
 * takes the focus, so keys and the trackball go to it.
 */
class SlideDownAnimationListener implements AnimationListener {

	private WebAdLayout owner;

	SlideDownAnimationListener(WebAdLayout owner) {
		this.owner = owner;
	}

	public final void onAnimationStart(Animation animation) { }

	public final void onAnimationEnd(Animation animation) {
		// webView can be null, and then no focus is requested.
		if (owner.webView != null) {
			owner.webView.requestFocus();
		}
	}

	public final void onAnimationRepeat(Animation animation) { }

}
