/*
 * Completes a flip when the closing rotation ends. The outgoing content is detached from the ad
 * view and released, and then the new content becomes the view's current content.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

final class FlipEndListener implements AnimationListener {

	private ContentFlipRunnable owner;

    FlipEndListener(ContentFlipRunnable owner) {
        this.owner = owner;
    }

    public final void onAnimationStart(Animation animation) { }

    public final void onAnimationEnd(Animation animation) {
        if (owner.oldContent != null) {
        	owner.adView.removeView(owner.oldContent);
        	owner.oldContent.release();
        	owner.oldContent = null;
        }
        owner.adView.adContent = owner.newContent;
    }

    public final void onAnimationRepeat(Animation animation) { }

}
