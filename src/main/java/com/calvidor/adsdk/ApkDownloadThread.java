package com.calvidor.adsdk;

final class ApkDownloadThread extends Thread {

    private final String url;
    private AdDisplayerWebViewClient owner;

    ApkDownloadThread(final AdDisplayerWebViewClient owner, final String url) {
        super();
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        int clickId = -1;
        if (this.owner.displayer.fsAd != null)
            clickId = this.owner.displayer.fsAd.adid;
        AdUtils.downloadApk(this.url, this.owner.displayer.context, true, clickId);
    }
}
