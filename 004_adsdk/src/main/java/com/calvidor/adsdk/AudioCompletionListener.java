package com.calvidor.adsdk;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class AudioCompletionListener implements OnCompletionListener {

    AudioCompletionListener(final AudioPlayThread owner) {
        super();
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        AdWebView.busy = false;
    }
}
