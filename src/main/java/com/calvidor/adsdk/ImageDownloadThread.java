package com.calvidor.adsdk;

import android.app.Activity;

final class ImageDownloadThread extends Thread {

    private final String url;
    private AdDisplayerWebViewClient owner;

    ImageDownloadThread(final AdDisplayerWebViewClient owner, final String url) {
        super();
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        AdUtils.downloadImage(this.url, (Activity)this.owner.displayer.context);
    }
}
