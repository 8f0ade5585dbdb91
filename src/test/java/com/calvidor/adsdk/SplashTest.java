/*
 * Checks the splash activity that shows one full-screen ad. The ad travels in the intent as the
 * "FSAd" extra and is rendered in a WebAdLayout. Starting counts a show and a touch counts a
 * click. The back key is refused for about five seconds, and skipping finishes with AD_SKIP. The
 * first test fetches a real ad through FullScreenTest; the others build ads by hand with ad().
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Hand-made ad with id 7 and adType type; htmlContent is either markup or an http URL, and
	 * every other field is fixed.
	 */
	static FSAd ad(String html, int type) {
		FSAd ad = new FSAd();
		ad.adid = 7;
		ad.text = "t";
		ad.clickURL = "http://h/click";
		ad.imgURL = "http://h/i.png";
		ad.adType = (byte) type;
		ad.fsUrl = "http://h/report";
		ad.htmlContent = html;
		return ad;
	}

	/** Starts the splash as a host does; the extra crosses a parcel as it does on a device. */
	static AdwoSplashAdActivity start(FSAd ad) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AdwoSplashAdActivity.class);
		if (ad != null) {
			i.putExtra("FSAd", ad);
		}
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// The parcel is rewound before it is read back, so the activity receives a rebuilt intent
		// rather than the test's own.
		p.setDataPosition(0);
		return Robolectric.buildActivity(AdwoSplashAdActivity.class, Intent.CREATOR.createFromParcel(p)).setup().get();
	}

	static boolean back(AdwoSplashAdActivity a) {
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void touch(View v) {
		// A single ACTION_DOWN at (5,5), with no UP, is enough for the layout to count a click.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void hostShowsFullScreenAdAsSplashUntilSkipped() throws Exception {
		StubServer server = new StubServer("stubs/ads.txt");
		FSAd ad;
		try {
			ad = (FSAd) FullScreenTest.request(FullScreenTest.newDisplayer());
		} finally {
			server.stop();
		}
		// Counts read before start, with null meaning zero, so the assertions measure exactly one
		// show and one click.
		Short shows = AdIds.adCounts.get(201);
		Short clicks = AdIds.clickCounts.get(201);
		AdwoSplashAdActivity a = start(ad);
		assertEquals((shows == null ? 0 : shows) + 1, (int) AdIds.adCounts.get(201));
		WebAdLayout layout = a.adOverlay;
		assertEquals(ad.htmlContent, shadowOf(layout.webView).getLastLoadDataWithBaseURL().data);
		assertNotNull(layout.overlayView); // the ad's image over the page
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

		touch(layout.webView);
		assertEquals(StubServer.BASE + "/page/landing.html", shadowOf(layout.webView).getLastLoadedUrl());
		assertEquals((clicks == null ? 0 : clicks) + 1, (int) AdIds.clickCounts.get(201));

		PageBridgeTest.idle(5000);
		assertEquals(View.VISIBLE, layout.skipButton.getVisibility());
		layout.skipButton.performClick();
		assertTrue(a.isFinishing());
		assertEquals(AdwoSplashAdActivity.AD_SKIP, shadowOf(a).getResultCode());
	}

	@Test
	public void backIsRefusedForFiveSecondsThenSkips() {
		AdwoSplashAdActivity a = start(ad("<p>ad</p>", 1));
		// Four seconds idled plus about 0.6 s spent in setup stays under five, so back is still
		// refused; one more second passes the mark.
		PageBridgeTest.idle(4000); // setup itself takes some 0.6 s of the clock
		assertFalse(back(a));
		assertFalse(a.isFinishing());
		PageBridgeTest.idle(1000);
		back(a);
		assertTrue(a.isFinishing());
		assertEquals(AdwoSplashAdActivity.AD_SKIP, shadowOf(a).getResultCode());
	}

	@Test
	public void httpContentLoadsAsUrlOtherAsMarkupNoneFinishes() {
		// An htmlContent starting with http is loaded as a URL; type 10 also turns the click into
		// a web search.
		AdwoSplashAdActivity a = start(ad("http://h/page", 10));
		assertEquals("http://h/page", shadowOf(a.adOverlay.webView).getLastLoadedUrl());
		touch(a.adOverlay.webView); // type 10: a web search for the click URL
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("http://h/click", search.getStringExtra(SearchManager.QUERY));

		a = start(ad("<b>x</b>", 1));
		assertEquals("<b>x</b>", shadowOf(a.adOverlay.webView).getLastLoadDataWithBaseURL().data);
		assertTrue(start(null).isFinishing()); // no ad
	}
}
