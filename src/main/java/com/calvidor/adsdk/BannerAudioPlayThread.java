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
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new BannerAudioCompletionListener(this, this.url));
            mp.setDataSource(this.handler.webView.getContext(), Uri.parse(this.url));
            mp.prepare();
            mp.start();
        } catch (final IOException e) {
            e.printStackTrace();
            this.release(mp);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            this.release(mp);
        }
    }

    /** The audio cannot play: the player is released and the command ends, as after its last play. */
    private void release(final MediaPlayer mp) {
        mp.release();
        this.handler.webView.maxCount = 1;
        this.handler.webView.count = 0;
        AdWebView.busy = false;
    }
}
