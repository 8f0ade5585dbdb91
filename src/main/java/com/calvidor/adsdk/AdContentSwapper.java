/*
 * Attaches a newly built content view to the ad view held by the loader and decides how it becomes
 * the view's current content, kept in adContent. When the view is visible and first is set, the
 * old content is stopped and replaced at once, with a fade-in if the view is attached. Otherwise
 * the first half of a flip starts, and AdFlipStartListener, ContentFlipRunnable and
 * FlipEndListener finish the swap later. The view's loading flag is cleared in every outcome,
 * including an exception.
 */
package com.calvidor.adsdk;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

/**
 * Runs on the UI thread to put freshly loaded content into the ad view. A visible ad view
 * animates the change; a hidden one only records the content as current.
 */
final class AdContentSwapper implements Runnable {

    private AdRequestThread loader;
    private final AdContentView content;
    /**
     * A View visibility constant captured by the caller; only View.VISIBLE selects the animated
     * paths.
     */
    private final int visibility;
    private final boolean first;

    AdContentSwapper(AdRequestThread loader, AdContentView content, int visibility, boolean first) {
        this.loader = loader;
        this.content = content;
        this.visibility = visibility;
        this.first = first;
    }

    public final void run() {
    	try {
	        // The content is added before any branch, so even the hidden path leaves it as a child
	        // of the ad view.
	        loader.view.addView(content);
	        if (visibility == View.VISIBLE) {
	            content.prepare();
	            // The first content takes the short fade-in path; later content runs the two-stage flip.
	            if (first) {
	                if (loader.view.adContent != null) {
	                    loader.view.adContent.stop();
	                }
	                loader.view.adContent = content;
	                if (loader.view.attached) {
	                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
	                    alphaAnimation.setDuration(166L);
	                    alphaAnimation.startNow();
	                    alphaAnimation.setFillAfter(true);
	                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
	                    loader.view.startAnimation(alphaAnimation);
	                }
	            } else {
	                // Kept hidden until the first half of the flip ends; ContentFlipRunnable then
	                // makes it visible and stops the old content.
	                content.setVisibility(View.GONE);
	                float centerXWidth = (float) loader.view.getWidth() / 2.0f;
	                float centerYHeight = (float) loader.view.getHeight() / 2.0f;
	                // Depth is -0.4 times the width, so a 320-pixel-wide view gives -128.
	                float depth = -0.4f * (float) loader.view.getWidth();
	                // Math.random() is in [0, 1), so the index is 0 or 1 and only X or Y is
	                // picked; Z is never chosen here.
	                int axisIndex = (int) (Math.random() * 2.0);
	                RotationAxis axis = RotationAxis.values()[axisIndex];
	                CameraFlipAnimation rotation = new CameraFlipAnimation(0.0f, -90.0f, centerXWidth, centerYHeight, 0.0f, 0.0f, depth, true, axis);
	                rotation.setDuration(500L);
	                rotation.setFillAfter(true);
	                rotation.setInterpolator(new AccelerateInterpolator());
	                rotation.setAnimationListener(new AdFlipStartListener(loader.view, content, axis));
	                loader.view.startAnimation(rotation);
	            }
	        } else {
	            loader.view.adContent = content;
	        }
    	}
    	catch(Exception ex)
    	{
    		Log.e("Zentra SDK",  ex.toString());
    	}
        finally
        {
        	// Runs after either outcome, so the flag never stays set once this run ends.
        	loader.view.loading = false;
        }
    }

}
