package com.calvidor.adsdk;

import android.view.animation.Animation;

/**
 * Listener that starts the flip of the ad views once its animation ends.
 * 
 */
final class AdAnimationEndListener implements Animation.AnimationListener {

    /**
     * Ad web view flipper.
     */
    private final AdWebView flipper;

    /**
     * Main ad view.
     */
    private AdwoAdView adView;

    /**
     * Current slot.
     */
    private final RotationAxis axis;

    /**
     * Constructor.
     */
    AdAnimationEndListener(AdwoAdView view, AdWebView incoming, RotationAxis slot) {
        super();
        adView = view;
        flipper = incoming;
        axis = slot;
    }

    /**
     * Start.
     */
    public final void onAnimationStart(Animation animation) {

    }

    /**
     * Stop.
     */
    public final void onAnimationEnd(Animation animation) {
        // The flip is posted to the view's queue, so it runs after this animation callback
        // returns.
        adView.post(new AdFlipRunnable(adView, flipper, axis));
    }

    /**
     * Repeat.
     */
    public final void onAnimationRepeat(Animation animation) {

    }
}
