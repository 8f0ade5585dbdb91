/*
 * Completes a flip started by AdFlipRunnable. When the animation ends, the outgoing web view is
 * removed and destroyed if there was one. The incoming view then becomes the ad view's current ad.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;

/**
 * Animation listener.
 *
 */
final class FlipAnimationListener implements Animation.AnimationListener {

    /**
     * Current task class.
     */
    private AdFlipRunnable flipTask;

    /**
     * Constructor.
     */
    FlipAnimationListener(AdFlipRunnable adFlip) {
        super();
        flipTask = adFlip;
    }

    /**
     * Override onAnimationStart() method.
     */
    public final void onAnimationStart(Animation animation) {
    }

    /**
     * Override onAnimationEnd() method.
     */
    public final void onAnimationEnd(Animation animation) {
        // outgoingView is null when the ad view had no current ad when the flip ran.
        if (flipTask.outgoingView != null) {
            flipTask.adView.removeView(flipTask.outgoingView);
            flipTask.outgoingView.destroy();
            flipTask.outgoingView = null;
        }
        // Runs even with no outgoing view, so the first flipped-in view still becomes current.
        flipTask.adView.ad = flipTask.incomingView;
    }

    /**
     * Override onAnimationRepeat() method.
     */
    public final void onAnimationRepeat(Animation animation) {
    }
}
