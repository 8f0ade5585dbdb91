package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

	/** The page follows url, as the displayer's WebView hands it to its client. */
	static boolean go(AdDisplayer d, String url) {
		// True means the client consumed the URL; the tests below get false both for refused
		// commands and for adwoCloseAd.
		return shadowOf(d.webView).getWebViewClient().shouldOverrideUrlLoading(d.webView, url);
	}

	static void idle(long ms) {
		// Advances the paused main looper by ms of virtual time, running the delayed posts that
		// fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Pings leave from other threads, so this polls the record log for an exact line for up to 100
	 * main-thread turns; the assert message names the missing line.
	 */
	static void awaitRecord(StubServer server, String line) throws Exception {
		for (int i = 0; i < 100 && !server.records().contains(line); i++) {
			ExampleLauncher.waitForMainThread();
		}
		assertTrue(line, server.records().contains(line));
	}

	@Test
	public void adPageReportsShowsClicksDownloadsAndClosesItself() throws Exception {
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			AdDisplayer d = FullScreenTest.newDisplayer();
			FSAd ad = (FSAd) FullScreenTest.request(d);
			d.preLoadFullScreenAd();
			d.displayFullScreenAd(FullScreenTest.host.getWindow().getDecorView());
			// Clearing both scripts makes the checks below see only what this onPageFinished
			// generates.
			AdIds.showClickParamsScript = AdIds.sdkAttributesScript = null;
			shadowOf(d.webView).getWebViewClient().onPageFinished(d.webView, ad.fsUrl);
			assertTrue(FullScreenTest.calls.contains("onLoadAdComplete"));
			assertTrue(AdIds.showClickParamsScript.contains("adwoParamSet.adid=201;"));
			assertTrue(AdIds.sdkAttributesScript.contains("obj.mcc_mnc="));
			// The attributes script is the URL loaded last, after the show and click parameter
			// script.
			assertEquals(AdIds.sdkAttributesScript, shadowOf(d.webView).getLastLoadedUrl());

			assertTrue(go(d, "adwo://adwoFSAdShowCount"));
			awaitRecord(server, "ping /track/fs-impression?ad=201");
			Short clicks = AdIds.clickCounts.get(201);
			assertTrue(go(d, "adwo://adwoAdClickCount&cb_adwoClicked"));
			assertEquals("javascript:adwoClicked();", shadowOf(d.webView).getLastLoadedUrl());
			assertEquals((clicks == null ? 0 : clicks) + 1, (int) AdIds.clickCounts.get(201));
			awaitRecord(server, "ping /track/fs-click?ad=201");

			// Marks external storage mounted before the image and apk links; the client then
			// fetches both from the server.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			assertTrue(go(d, StubServer.BASE + "/img/photo.png"));
			awaitRecord(server, "get /img/photo.png");
			assertTrue(go(d, StubServer.BASE + "/files/game.apk"));
			awaitRecord(server, "get /files/game.apk");

			assertFalse(go(d, "adwo://adwoCloseAd"));
			assertTrue(FullScreenTest.calls.toString().endsWith("onDismissScreen, onAdDismiss]"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void commandsActAndMalformedOnesAreRefused() throws Exception {
		AdDisplayer d = FullScreenTest.newDisplayer();
		d.fsAd = new FSAd();
		d.displayFullScreenAd(FullScreenTest.host.getWindow().getDecorView());
		// busy is static and shared across tests; it is cleared so the vibrate command runs
		// instead of being ignored.
		AdWebView.busy = false;
		ShadowVibrator vibrator = shadowOf((Vibrator) FullScreenTest.host.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(go(d, "adwo://adwoVibrate&count_3"));
		assertTrue(vibrator.isVibrating());
		// count_3 yields a six-entry pattern; after 3 s of virtual time the vibration has ended
		// and busy is clear again.
		assertEquals(6, vibrator.getPattern().length);
		idle(3000);
		assertFalse(vibrator.isVibrating());
		assertFalse(AdWebView.busy);

		String song = "http://h/a.mp3";
		// Registers a 500 ms clip for the URL with no preparation delay, so the shadow player can
		// prepare and finish it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(500, 0));
		assertTrue(go(d, "adwo://adwoPlayAudio&count_1&url_" + song));
		assertTrue(go(d, "adwo://adwoVibrate&count_1")); // one at a time: ignored while playing
		assertFalse(vibrator.isVibrating());
		// Alternates real sleeps with 100 ms of virtual time, for at most 100 rounds, until the
		// finished clip clears busy.
		for (int i = 0; i < 100 && AdWebView.busy; i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertFalse(AdWebView.busy);

		assertTrue(go(d, "adwo://adwoFetchLocation&lat_31.5&lng_121.25"));
		assertEquals(31.5, AdIds.latitude, 0);
		assertEquals(121.25, AdIds.longitude, 0);
		assertTrue(AdIds.locationFetched);
		long before = System.currentTimeMillis();
		assertTrue(go(d, "adwo://adwoPageDidLoad"));
		assertTrue(AdWebView.lastPageLoadTime >= before);

		// Each of these lacks arguments that the well-formed forms above carry (lng, the OpenURL
		// fields, interval), so the client refuses it.
		assertFalse(go(d, "adwo://adwoFetchLocation&lat_1"));
		assertFalse(go(d, "adwo://adwoOpenURL&type_0"));
		assertFalse(go(d, "adwo://adwoFetchAudioPower"));
	}

	@Test
	public void linksOpenTheMatchingApp() throws Exception {
		AdDisplayer d = FullScreenTest.newDisplayer();
		String[][] links = { // link -> action and data of the started activity
				{ "http://h/a.mp3", Intent.ACTION_VIEW, "http://h/a.mp3" },
				{ "tel:123", Intent.ACTION_DIAL, "tel:123" },
				{ "sms:123", Intent.ACTION_SENDTO, "smsto:123" },
				{ "market://details?id=p", Intent.ACTION_VIEW, "market://details?id=p" },
				{ "mailto:a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c" },
				{ "adwo://adwoOpenURL&type_0&o_0&a_0&url_http://h/p", Intent.ACTION_VIEW, "http://h/p" } };
		for (String[] l : links) {
			assertTrue(go(d, l[0]));
			Intent i = shadowOf(FullScreenTest.host).getNextStartedActivity();
			assertEquals(l[0], l[1] + " " + l[2], i.getAction() + " " + i.getDataString());
		}
		// checkActivities(true) makes startActivity throw when nothing resolves; the client
		// reports that to the page by calling adwoURLOpenFailed with the command string.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no system browser: the page is told, in a string
		assertTrue(go(d, "adwo://adwoOpenURL&type_0&o_0&a_0&url_http://h/p"));
		String failed = shadowOf(d.webView).getLastLoadedUrl();
		assertTrue(failed, failed.startsWith("javascript:adwoURLOpenFailed(\"adwoOpenURL&type_0&o_0&a_0&url_http:") && failed.endsWith("\");"));
	}

	@Test
	public void pageStartsAndStopsMicrophoneLevelReports() throws Exception {
		AdDisplayer d = FullScreenTest.newDisplayer();
		// interval_200 creates the monitor; each report is loaded into the page as a
		// javascript:adwoFetchAudioPower(...) call.
		assertTrue(go(d, "adwo://adwoFetchAudioPower&interval_200"));
		assertNotNull(d.audioMonitor);
		idle(0);
		assertTrue(shadowOf(d.webView).getLastLoadedUrl().startsWith("javascript:adwoFetchAudioPower("));
		// Loading about:blank in between shows that the next report is a fresh one, made 200 ms
		// later.
		d.webView.loadUrl("about:blank");
		idle(200);
		assertTrue(shadowOf(d.webView).getLastLoadedUrl().startsWith("javascript:adwoFetchAudioPower("));
		// interval_0 stops and drops the monitor, so a full second brings no further report.
		assertTrue(go(d, "adwo://adwoFetchAudioPower&interval_0"));
		assertNull(d.audioMonitor);
		d.webView.loadUrl("about:blank");
		idle(1000);
		assertEquals("about:blank", shadowOf(d.webView).getLastLoadedUrl());
	}
}
