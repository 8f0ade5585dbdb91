package com.calvidor.adsdk;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

final class AudioPlayThread extends Thread {

    private final String url;
    private AdDisplayerWebViewClient owner;

    AudioPlayThread(final AdDisplayerWebViewClient owner, final String url) {
        super();
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            final MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new AudioCompletionListener(this));
            mp.setDataSource(this.owner.displayer.context, Uri.parse(this.url));
            mp.prepare();
            mp.start();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
