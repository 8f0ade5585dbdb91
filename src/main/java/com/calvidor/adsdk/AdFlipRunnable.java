package com.calvidor.adsdk;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The simple runnable flipping two views.
 *
 */
final class AdFlipRunnable implements Runnable {

    /**
     * Main view.
     */
    AdwoAdView adView;

    /**
     * Incoming view.
     */
    AdWebView incomingView;

    /**
     * Outgoing view.
     */
    AdWebView outgoingView;

    /**
     * Current slot.
     */
    private RotationAxis axis;

    /**
     * Initialize main view and incoming view.
     */
    public AdFlipRunnable(AdwoAdView view, AdWebView incoming, RotationAxis slot) {
        adView = view;
        incomingView = incoming;
        axis = slot;
    }

    /**
     * Hide the outgoing view and start the CameraFlipAnimation.
     */
    @Override
    public final void run() {
        // The current ad becomes the outgoing view. It is hidden now but removed only when the
        // flip ends.
        outgoingView = adView.ad;
        if (outgoingView != null) {
            outgoingView.setVisibility(View.GONE);
        }
        incomingView.setVisibility(View.VISIBLE);
        CameraFlipAnimation android;
        // For a 320 by 50 view the centre arguments are 160 and 25, and -0.4 times the width gives
        // -128.
        android = new CameraFlipAnimation(90, 0, adView.getWidth() / 2.0f,
                adView.getHeight() / 2.0f, 0, 0, -0.4f * adView.getWidth(),
                false, axis);

        android.setDuration(500);
        // fillAfter keeps the final transform once the 500 ms animation ends.
        android.setFillAfter(true);
        android.setInterpolator(new DecelerateInterpolator());
        android.setAnimationListener(new FlipAnimationListener(this));
        adView.startAnimation(android);

    }
}
