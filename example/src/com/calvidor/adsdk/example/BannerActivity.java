/*
 * Example host activity that puts one AdwoAdView with a fixed publisher id in a LinearLayout and
 * registers itself as the banner's listener. Each callback appends its name to received, so
 * ExampleLauncher can poll that list and print the calls in the order they arrived.
 */
package com.calvidor.adsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.calvidor.adsdk.AdListener;
import com.calvidor.adsdk.AdwoAdView;
import com.calvidor.adsdk.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: one screen with a banner, and a log of what the banner's listener was told.
 */
public class BannerActivity extends Activity implements AdListener {

	/**
	 * 32 characters, the length AdIds.pidField describes for a valid publisher id.
	 */
	static final String PID = "0123456789abcdef0123456789abcdef";

	/**
	 * Stays empty until the banner reports; ExampleLauncher waits on its first entry.
	 */
	public final List<String> received = new ArrayList<String>();

	public AdwoAdView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		banner = new AdwoAdView(this, PID, true);
		// The listener is registered before the view is attached, so no callback can be missed.
		banner.setListener(this);
		layout.addView(banner);
		setContentView(layout);
	}

	public void onReceiveAd(AdwoAdView view) {
		received.add("onReceiveAd");
	}

	public void onFailedToReceiveRefreshedAd(AdwoAdView view) {
		received.add("onFailedToReceiveRefreshedAd");
	}

	public void onFailedToReceiveAd(AdwoAdView view) {
		received.add("onFailedToReceiveAd");
	}

	public void onFailedToReceiveAd(AdwoAdView view, ErrorCode errorCode) {
		// The two-argument variant also logs the error code's name, e.g. "onFailedToReceiveAd "
		// followed by that name.
		received.add("onFailedToReceiveAd " + errorCode.getName());
	}
}
