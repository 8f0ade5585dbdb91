/*
 * A web view that shows one ad page and turns key, trackball and touch input into click reports.
 * The constructor applies JavaScript, cache and storage settings, hides the view and loads the
 * ad's download url; a view without an ad only gets the settings. Presses are tracked through the
 * pressed state, so a touch is reported only if it is lifted inside the bounds, and each report
 * starts an AdClickThread. On detach the view closes the shared AdDisplayer, sends two messages to
 * its BannerHandler and drops the handler, which onAttachedToWindow recreates.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.VideoView;

final class AdWebView extends WebView {

    private AdWebViewClient webViewClient = new AdWebViewClient(this);
    AdItem adInfo;
    Vibrator vibrator;

    /**
     * Video playback control
     */
    VideoView videoView;
    int maxCount = 1;
    int count = 0;

    /**
     * Static, so shared by every instance in the process.
     */
    protected static boolean busy = false;
    protected static long lastPageLoadTime = 0;

    protected static int pendingId = -1;

    long pausedAt = 0;

    protected static String savedUrl = null;

    /**
     * Set while the banner's page commands are paused.
     */
    static boolean paused = false;

    protected final AdItem getAdInfo() {
        return this.adInfo;
    }

	protected final AdItem getAd() {
		return adInfo;
	}

	/**
	 * Each click starts its own AdClickThread; a view without an ad reports nothing.
	 */
	private void reportClick() {
		if (this.adInfo != null) {
			AdClickThread adClickThread = new AdClickThread(adInfo);
			adClickThread.start();
		}
	}

    /**
     * Created with the view, and recreated on re-attach after onDetachedFromWindow clears it.
     */
    Handler handler = new BannerHandler(this);

    protected AdWebView(final AdItem adInfo, final Context context) {
        super(context);
        this.adInfo = adInfo;
        this.setFocusableInTouchMode(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebViewClient(this.webViewClient);
        this.setWebChromeClient(new AdChromeClient(this));
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setPluginsEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setSaveFormData(false);
        this.getSettings().setSavePassword(false);
        this.getSettings().setRenderPriority(RenderPriority.HIGH);
        this.getSettings().setLightTouchEnabled(true);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportMultipleWindows(false);
        this.getSettings().setSupportZoom(false);
        this.getSettings().setGeolocationEnabled(true);
        this.requestFocusFromTouch();

        this.setAnimationCacheEnabled(true);
        this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setDrawingCacheEnabled(true);

        // Without an ad the view keeps only its settings and loads nothing.
        if (this.adInfo == null)
            return;

        this.setFocusable(true);
        this.setClickable(true);
        // The view stays hidden here, even while the page loads; something else must show it.
        this.setVisibility(View.GONE);

        String url = null;
        try {
            if ((url = this.adInfo.getDownloadUrl()) != null)
                this.loadUrl(url);
            else
                this.setVisibility(View.GONE);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.handler == null) {
            this.handler = new BannerHandler(this); // attached again after a detach
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final AdDisplayer displayer = AdDisplayer.getInstance(this.getContext());
        displayer.dismissDisplayer();
        // Both messages are queued on the handler before the field is cleared, so they still reach
        // it.
        this.handler.sendEmptyMessage(1);
        this.handler.sendEmptyMessage(5);
        this.handler = null;
    }

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter and D-pad center count as a click when the key is released.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			this.reportClick();
		}
		this.setPressed(false);
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public final boolean dispatchTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A trackball release counts only while the view has focus.
			if (this.hasFocus()) {
				this.reportClick();
			}
			this.setPressed(false);
		}
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
		} else if (action == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			// the event's coordinates are the view's own: its bounds start at 0
			if (x < 0 || x > this.getWidth() || y < 0
					|| y > this.getHeight()) {
				this.setPressed(false);
			} else {
				this.setPressed(true);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// A move outside the bounds clears the pressed state, so dragging off the ad and
			// releasing reports nothing.
			if (this.isPressed()) {
				this.reportClick();
			}
			this.setPressed(false);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			// Cancel clears the press without a report.
			this.setPressed(false);
		}
		return super.dispatchTouchEvent(event);
	}
}
