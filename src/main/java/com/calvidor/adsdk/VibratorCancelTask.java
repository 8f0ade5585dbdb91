package com.calvidor.adsdk;

import android.os.Vibrator;

final class VibratorCancelTask implements Runnable {

    private final Vibrator vibrator;

    VibratorCancelTask(final AdDisplayerWebViewClient owner, final Vibrator vibrator) {
        super();
        this.vibrator = vibrator;
    }

    @Override
    public final void run() {
        if (this.vibrator != null)
            this.vibrator.cancel();
        AdWebView.busy = false;
    }
}
