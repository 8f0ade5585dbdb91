package com.calvidor.adsdk;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class AudioCompletionListener implements OnCompletionListener {

    private final AudioPlayThread owner;

    AudioCompletionListener(final AudioPlayThread owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        if (mp != null && --this.owner.count > 0) {
            mp.start(); // played again until the page's count is reached
            return;
        }
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        AdWebView.busy = false;
    }
}
