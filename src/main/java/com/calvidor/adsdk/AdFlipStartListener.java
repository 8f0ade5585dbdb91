/*
 * Chains the second half of a content flip. When the first rotation ends, it posts a
 * ContentFlipRunnable with the same new content and axis to the ad view's queue, so the swap runs
 * after this callback returns.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

final class AdFlipStartListener implements AnimationListener {

    private AdwoAdView adView;
    private final AdContentView content;
    private final RotationAxis axis;

    AdFlipStartListener(AdwoAdView view, AdContentView content, RotationAxis axis) {
        adView = view;
        this.content = content;
        this.axis = axis;
    }

    public final void onAnimationStart(Animation animation) { }

    public final void onAnimationEnd(Animation animation) {
        adView.post(new ContentFlipRunnable(adView, content, axis));
    }

    public final void onAnimationRepeat(Animation animation) { }

}
