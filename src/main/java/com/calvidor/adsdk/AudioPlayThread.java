package com.calvidor.adsdk;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

final class AudioPlayThread extends Thread {

    private final String url;
    private AdDisplayerWebViewClient owner;
    /** Plays left: the page's repeat count at first. */
    int count;

    AudioPlayThread(final AdDisplayerWebViewClient owner, final String url, final int count) {
        super();
        this.owner = owner;
        this.url = url;
        this.count = count;
    }

    @Override
    public final void run() {
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new AudioCompletionListener(this));
            mp.setDataSource(this.owner.displayer.context, Uri.parse(this.url));
            mp.prepare();
            mp.start();
        } catch (final IOException e) {
            e.printStackTrace();
            mp.release();
            AdWebView.busy = false;
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            mp.release();
            AdWebView.busy = false;
        }
    }
}
