/*
 * Broadcast receiver that switches a view's enabled flag on screen-on and screen-off broadcasts,
 * and holds the view only weakly.
 */
package com.calvidor.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Registered by the text banner for SCREEN_ON and SCREEN_OFF. Screen off stops the view's requests
 * (requestAd returns at once while enabled is false); screen on lets the refresh timer request again.
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Weak, so the registered receiver does not keep the view alive; the view's finalize
     * unregisters it.
     */
    private final WeakReference<AdwoAdView> viewRef;

    ScreenStateReceiver(AdwoAdView view) {
        viewRef = new WeakReference<AdwoAdView>(view);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // get returns null once the view has been collected, and the broadcast is then ignored.
        AdwoAdView view = viewRef.get();
        if (view == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        // The constant is compared first, so a null action cannot throw; any other action leaves
        // enabled unchanged.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            view.enabled = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            view.enabled = true;
        }
    }

}
