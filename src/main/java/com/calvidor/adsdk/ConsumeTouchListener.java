package com.calvidor.adsdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that consumes every touch event.
 *
 */
final class ConsumeTouchListener implements android.view.View.OnTouchListener {

    /**
     * Constructor.
     */
    ConsumeTouchListener(AnchoredPopup anchoredpopup) {
        super();
    }

    public final boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch as handled, so none is passed on.
        return true;
    }
}
