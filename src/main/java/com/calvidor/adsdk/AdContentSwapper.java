package com.calvidor.adsdk;

import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

/**
 * Runs on the UI thread to put freshly loaded content into the ad view. A showDirectly of 0
 * animates the change; any other value only records the content as current.
 */
final class AdContentSwapper implements Runnable {

    private AdRequestThread loader;
    private final AdContentView content;
    private final int showDirectly;
    private final boolean useFlip;

    AdContentSwapper(AdRequestThread loader, AdContentView content, int showDirectly, boolean useFlip) {
        this.loader = loader;
        this.content = content;
        this.showDirectly = showDirectly;
        this.useFlip = useFlip;
    }

    public final void run() {
    	try {
	        // Added before any animation so it is a child during both halves of the flip.
	        loader.view.addView(content);
	        if (showDirectly == 0) {
	            content.prepare();
	            // useFlip true takes the short fade-in path; false runs the two-stage flip.
	            if (useFlip) {
	                if (loader.view.adContent != null) {
	                    // The previous content is stopped before it is replaced as current.
	                    loader.view.adContent.stop();
	                }
	                loader.view.adContent = content;
	                // Fades only while attached to a window; otherwise the swap happens without
	                // animation.
	                if (loader.view.attached) {
	                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
	                    alphaAnimation.setDuration(166L);
	                    alphaAnimation.startNow();
	                    alphaAnimation.setFillAfter(true);
	                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
	                    loader.view.startAnimation(alphaAnimation);
	                }
	            } else {
	                // Hidden until the first half-turn ends; ContentFlipRunnable makes it visible.
	                content.setVisibility(8);
	                float centerXWidth = (float) loader.view.getWidth() / 2.0f;
	                float centerYHeight = (float) loader.view.getHeight() / 2.0f;
	                float oPosition = -0.4f * (float) loader.view.getWidth();
	                // Yields 0 or 1, so the axis is X or Y, never Z.
	                int randomNum2 = (int) (Math.random() * 2.0);
	                RotationAxis axis = RotationAxis.values()[randomNum2];
	                CameraFlipAnimation roation = new CameraFlipAnimation(0.0f, -90.0f, centerXWidth, centerYHeight, 0.0f, 0.0f, oPosition, true, axis);
	                roation.setDuration(500L);
	                roation.setFillAfter(true);
	                roation.setInterpolator(new AccelerateInterpolator());
	                roation.setAnimationListener(new AdFlipStartListener(loader.view, content, axis));
	                loader.view.startAnimation(roation);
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
        	// Cleared even after an exception, so later requests are not blocked.
        	loader.view.loading = false;
        }
    }

}
