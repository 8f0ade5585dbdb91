package com.calvidor.adsdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class AdWebView extends WebView {

	private AdItem ad;
	
	protected final AdItem getAd() {
		return ad;
	}

	private AdChromeClient chromeClient;
	private AdWebViewClient webClient;

	private void reportClick() {
		if (this.ad != null) {
			AdClickThread adClickThread = new AdClickThread(ad);
			adClickThread.start();
		}
	}

	protected AdWebView(AdItem ad, Context context) {
		super(context);

		this.setBackgroundColor(0);
		this.chromeClient = new AdChromeClient(this);
		this.webClient = new AdWebViewClient(this);
		this.ad = ad;

		this.setFocusableInTouchMode(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.setWebChromeClient(this.chromeClient);
		this.setWebViewClient(this.webClient);

		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setPluginsEnabled(true);

		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setSaveFormData(false);
		this.getSettings().setSavePassword(false);
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.getSettings().setLightTouchEnabled(true);
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setSupportMultipleWindows(false);
		this.getSettings().setSupportZoom(false);

		this.requestFocusFromTouch();

		this.setAnimationCacheEnabled(true);

		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(0);
		this.setDrawingCacheEnabled(true);

		if (this.ad != null) {
			this.setFocusable(true);
			this.setClickable(true);
			this.setVisibility(View.GONE);

			try {
				String d = ad.getDownloadUrl();

				if (d != null) {
					this.loadUrl(d);					
				} else {
					this.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e2) {
				e2.printStackTrace();
			}
		}
	}
	
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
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
			if (this.hasFocus()) {
				this.reportClick();
			}
			this.setPressed(false);
		}
		return super.onTrackballEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
		} else if (action == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			if (x < this.getLeft() || x > this.getRight() || y < this.getTop()
					|| y > this.getBottom()) {
				this.setPressed(false);
			} else {
				this.setPressed(true);
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (this.isPressed()) {
				this.reportClick();
			}
			this.setPressed(false);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			this.setPressed(false);
		}
		return super.dispatchTouchEvent(event);
	}

}
