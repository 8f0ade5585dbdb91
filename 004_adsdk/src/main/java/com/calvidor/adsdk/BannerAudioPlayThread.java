package com.calvidor.adsdk;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

final class BannerAudioPlayThread extends Thread {

    private final String url;
    BannerHandler handler;

    BannerAudioPlayThread(final BannerHandler handler, final String url) {
        super();
        this.handler = handler;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            final MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new BannerAudioCompletionListener(this, this.url));
            mp.setDataSource(this.handler.webView.getContext(), Uri.parse(this.url));
            mp.prepare();
            mp.start();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
