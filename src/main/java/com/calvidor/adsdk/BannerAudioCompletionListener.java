package com.calvidor.adsdk;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Message;

final class BannerAudioCompletionListener implements OnCompletionListener {

    private BannerAudioPlayThread thread;
    private final String url;

    BannerAudioCompletionListener(final BannerAudioPlayThread thread, final String url) {
        this.thread = thread;
        this.url = url;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        if (this.thread.handler.webView.count < this.thread.handler.webView.maxCount) {
            final Message msg = this.thread.handler.webView.handler.obtainMessage(2);
            msg.obj = this.url;
            this.thread.handler.webView.handler.dispatchMessage(msg);
        } else{
            this.thread.handler.webView.maxCount = 1;
            this.thread.handler.webView.count = 0;
            AdWebView.busy = false;
        }
    }
}
