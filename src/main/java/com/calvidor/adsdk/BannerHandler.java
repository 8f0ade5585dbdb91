package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

final class BannerHandler extends Handler {

    AdWebView webView;
    
    BannerHandler(final AdWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 1:
            if (this.webView.vibrator != null) {
                this.webView.vibrator.cancel();
                this.webView.vibrator = null;
            }
            AdWebView.busy = false;
            break;

        case 2:
            AdWebView.busy = true;
            final String url = (String)msg.obj;
            new BannerAudioPlayThread(this, url).start();
            this.webView.count++;
            break;

        case 3:
            try {
                final AdwoAdView adwoAdView = (AdwoAdView)this.webView.getParent();
                final int height = adwoAdView.getAdHeight();
                final int width = adwoAdView.getAdWidth();
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
                this.webView.setLayoutParams(param);

                Animation animation = new TranslateAnimation(0.1f, 1.0f, 0.1f, 1.0f);
                animation.setDuration(1000);
                this.webView.setAnimation(animation);

                this.webView.requestLayout();
                this.webView.loadUrl("javascript:adwoDoBannerRestoreComplete();");

                if (this.webView.pausedAt != 0) {
                    AdUtils.saveStat(this.webView.adInfo.adId + "=" + this.webView.adInfo.adKey + "=0", 
                            (System.currentTimeMillis() - this.webView.pausedAt) + "",
                            this.webView.getContext());
                    AdUtils.saveStat(this.webView.adInfo.adKey, AdIds.latitude + "=" + AdIds.longitude + "=" + this.webView.adInfo.adId,this.webView.getContext());
                    this.webView.pausedAt = 0;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            this.webView.adInfo.expanded = false;
            break;

        case 4:
            final AdDisplayer displayer = AdDisplayer.getInstance(this.webView.getContext());
            displayer.dismissDisplayer();
            break;

        case 5:
            if (this.webView.videoView != null) {
                this.webView.videoView.stopPlayback();
                try {
                    final AdwoAdView adwoAdView = (AdwoAdView)this.webView.getParent();
                    adwoAdView.removeView(this.webView.videoView);
                } catch (final Exception e) {
                    // the parent may be gone or not an AdwoAdView; nothing to remove then
                }
                this.webView.videoView = null;
            }
            this.webView.setVisibility(View.VISIBLE);
            AdWebView.busy = false;
            break;
        }
    }
}
