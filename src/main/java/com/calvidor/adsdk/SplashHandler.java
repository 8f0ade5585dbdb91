/*
 * Handles messages for the splash activity. Message 1 marks the splash as initialized and shows
 * its overlay with the on-top choice. Other codes are ignored.
 */
package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;

/**
 * Handler class for splash activity.
 *
 */
final class SplashHandler extends Handler {

    /**
     * Current instance.
     */
    private AdwoSplashAdActivity activity;

    /**
     * Initialize current activity.
     */
    SplashHandler(AdwoSplashAdActivity activity) {
        // The no-argument Handler constructor binds to the constructing thread's Looper.
        super();
        this.activity = activity;
    }

    /**
     * Handle the message.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                AdwoSplashAdActivity.isInit_OK = true;
                activity.adOverlay.show(true);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
