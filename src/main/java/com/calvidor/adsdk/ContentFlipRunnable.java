/*
 * Performs the second half of a flip. It hides and stops the ad view's current content, shows the
 * new content, and rotates the view from 90 back to 0 degrees about the same axis. The outgoing
 * content stays in oldContent until FlipEndListener removes it and makes the new content current.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class ContentFlipRunnable implements Runnable {

    AdwoAdView adView;

    AdContentView oldContent;
    AdContentView newContent;

    private RotationAxis axis;

    public ContentFlipRunnable(AdwoAdView view, AdContentView newContent, RotationAxis axis) {
        adView = view;
        this.newContent = newContent;
        this.axis = axis;
    }

    public final void run() {
        // Read when this runs, not at construction, so it is whatever content was current when the
        // first half ended.
        oldContent = adView.adContent;
        if (oldContent != null) {
            oldContent.setVisibility (View.GONE);
            oldContent.stop();
        }
        newContent.setVisibility (View.VISIBLE);

        float centerXWidth = (float) adView.getWidth() / 2.0f;
        float centerYHeight = (float) adView.getHeight() / 2.0f;
        float depth = -0.4f * (float) adView.getWidth();

        CameraFlipAnimation rotation = new CameraFlipAnimation(90.0f, 0.0f, centerXWidth, centerYHeight, 0f, 0f, depth, false, axis);
        rotation.setDuration (500L);
        rotation.setFillAfter (true);
        rotation.setInterpolator (new DecelerateInterpolator());
        rotation.setAnimationListener (new FlipEndListener(this));

        adView.startAnimation (rotation);
    }

}
