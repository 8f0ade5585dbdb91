/*
 * Checks how AdClickThread turns an ad click into side effects: started Intents for each
 * actionType, browser launches from taps and Enter on an AdWebView, one charge ping per ad, and
 * APK downloads saved under adwo on external storage. host prepares an activity with permissions,
 * mounted storage and a publisher id. click runs a thread synchronously and returns the Intent it
 * started. Banner clicks spawn threads, which joinClickThreads waits for while draining the main
 * looper. count tallies exact lines in the StubServer's records.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {

	/**
	 * Short alias so expected URLs read compactly.
	 */
	static final String B = StubServer.BASE;

	/** A host activity with the manifest's permissions granted and the SDK's settings read, as AdwoAdView does. */
	static Activity host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the app's manifest requests, so permission checks on the click
		// path pass.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Downloads are written under external storage, which needs the mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AdIds.setPublisherId(AdIds.readPublisherId(a));
		return a;
	}

	static int count(String records, String line) {
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
		// number of occurrences. For example, "a\nb\na\n" split on "a\n" gives ["", "b\n", ""],
		// which counts 2. The appended newline makes only whole lines match.
		return records.split(java.util.regex.Pattern.quote(line + "\n"), -1).length - 1;
	}

	static void joinClickThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads that are AdClickThread instances are waited on, for at most 200 rounds
			// of 50 ms each.
			for (int i = 0; i < 200 && t instanceof AdClickThread && t.isAlive(); i++) {
				t.join(50); // its startActivity waits for the main looper
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
		}
	}

	static Intent click(Activity a, int type, String url) {
		// A minimal ad: adId 500 + type keeps each type distinct. run() is called directly, so the
		// click completes on the test thread before the next started Intent is read.
		AdItem ad = new AdItem();
		ad.adId = 500 + type;
		ad.actionType = (byte) type;
		ad.clickUrl = url;
		ad.context = a;
		new AdClickThread(ad).run();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void touchAndEnterOnBannerOpenBrowserChargeOnceAndPingImpressions() throws Exception {
		Path ads = Path.of("target/click-ads.txt");
		// Each key=value line becomes an AdItem field, with {base} resolving to the server's base
		// URL. imageUrl serves as the charge ping here, and iconUrl comes back as the "recurl"
		// extra.
		Files.writeString(ads, "endpoint=ad\nid=401\nactionType=1\nclickUrl={base}/page/landing.html\n"
				+ "downloadUrl={base}/page/b401.html\nimageUrl={base}/track/charge?ad=401\n"
				+ "impressions={base}/track/imp?ad=401 {base}/track/imp2?ad=401\niconUrl={base}/track/rec?ad=401\n");
		StubServer server = new StubServer(ads.toString());
		try {
			Activity a = host();
			AdItem ad = AdIds.loadAdItem(a, 5); // what AdFetchTask shows in an AdWebView
			AdWebView view = new AdWebView(ad, a);
			a.setContentView(view);
			// Finishing the page load counts the ad as shown, which is what sends each impression
			// ping exactly once.
			shadowOf(view).getWebViewClient().onPageFinished(view, ad.getDownloadUrl()); // page loaded: shown
			view.setRight(320); // away from its parent's origin: the finger moves inside it
			view.setBottom(150);
			view.setTop(100);
			long t = SystemClock.uptimeMillis();
			// Down, a 1-pixel move, then up on the same point is treated as a tap.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 6, 6, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 6, 6, 0));
			joinClickThreads();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(AdwoAdBrowserActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(B + "/page/landing.html", i.getStringExtra("url"));
			assertEquals(B + "/track/rec?ad=401", i.getStringExtra("recurl"));
			String r = server.records();
			assertEquals(1, count(r, "ping /track/charge?ad=401"));
			assertEquals(r, "1 1", count(r, "ping /track/imp?ad=401") + " " + count(r, "ping /track/imp2?ad=401"));

			// Enter is a second click: it opens the same landing page and raises clickCounts for
			// 401 to 2, but the charge ping is not sent again.
			view.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			joinClickThreads();
			assertEquals(B + "/page/landing.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
			assertEquals(2, (short) AdIds.clickCounts.get(401));
			assertEquals(1, count(server.records(), "ping /track/charge?ad=401"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void eachActionTypeStartsItsIntent() throws Exception {
		Activity a = host();
		// Type 2 opens the SDK browser without a "recurl" extra, since this AdItem has no iconUrl.
		Intent i = click(a, 2, "http://h.example/p.html");
		assertEquals(AdwoAdBrowserActivity.class.getName(), i.getComponent().getClassName());
		assertNull(i.getStringExtra("recurl"));
		i = click(a, 5, "http://h.example/p.html");
		assertEquals("com.android.browser.BrowserActivity", i.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW + " http://h.example/p.html", i.getAction() + " " + i.getData());
		i = click(a, 8, "10086");
		assertEquals(Intent.ACTION_DIAL + " tel:10086", i.getAction() + " " + i.getData());
		// Type 9 takes "lat,lng|label" and puts the label in parentheses. Without a label, the
		// parentheses stay empty.
		i = click(a, 9, "39.9,116.4|Gate");
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?q=39.9,116.4(Gate)&z=22", i.getAction() + " " + i.getData());
		assertEquals("http://maps.google.com/maps?q=39.9,116.4()&z=22", click(a, 9, "39.9,116.4").getData().toString());
		i = click(a, 10, "shoes");
		assertEquals(Intent.ACTION_WEB_SEARCH + " shoes", i.getAction() + " " + i.getStringExtra(SearchManager.QUERY));
		// Type 12 splits "number|body" and type 13 splits "address|subject|body". The mail Intent
		// comes wrapped in a chooser.
		i = click(a, 12, "10086|hi there");
		assertEquals(Intent.ACTION_SENDTO + " smsto:10086 hi there", i.getAction() + " " + i.getData() + " " + i.getStringExtra("sms_body"));
		i = click(a, 13, "me@h.example|Subj|Body text");
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"me@h.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subj Body text", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		i = click(a, 14, "http://h.example/a.mp3");
		assertEquals(Intent.ACTION_VIEW + " http://h.example/a.mp3 audio/mpeg", i.getAction() + " " + i.getData() + " " + i.getType());
		i = click(a, 15, "http://h.example/v.mp4");
		assertEquals(Intent.ACTION_VIEW + " http://h.example/v.mp4 video/mp4", i.getAction() + " " + i.getData() + " " + i.getType());

		// Once the SDK browser activity is unregistered, type 1 falls back to the system browser
		// component.
		shadowOf(a.getPackageManager()).removeActivity(new ComponentName(a, AdwoAdBrowserActivity.class)); // not declared
		i = click(a, 1, "http://h.example/p.html");
		assertEquals("com.android.browser.BrowserActivity http://h.example/p.html", i.getComponent().getClassName() + " " + i.getData());
	}

	@Test
	public void apkClickDownloadsToAdwoReportsToServerAndIsChargedOnlyOnce() throws Exception {
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			Activity a = host();
			// Deleting first makes the file's existence prove that this run downloaded it.
			File apk = new File(Environment.getExternalStorageDirectory(), "adwo/game.apk");
			apk.delete();
			AdItem ad = new AdItem();
			ad.adId = 402;
			ad.actionType = 3;
			ad.clickUrl = B + "/files/game.apk";
			// For this ad type, description carries the charge URL.
			ad.description = B + "/track/charge?ad=402";
			ad.context = a;
			new AdClickThread(ad).run();
			assertTrue(apk.exists());
			Intent install;
			// Skips any Intents started earlier that have no MIME type, until the install Intent
			// is reached.
			while ((install = shadowOf(a).getNextStartedActivity()).getType() == null) {
			}
			assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive " + apk.getPath(),
					install.getAction() + " " + install.getType() + " " + install.getData().getPath());
			assertEquals("game.apk下载完成,请安装使用", ShadowToast.getTextOfLatestToast());
			String r = server.records();
			assertTrue(r, r.contains("ping /tr/dl?app=com.calvidor.adsdk.example&"));
			assertTrue(r, r.contains("&version=1.0&pid=0123456789abcdef0123456789abcdef&adid=402\n")); // the example manifest's version
			assertEquals(1, count(r, "ping /track/charge?ad=402"));

			// A repeat click on the same ad, and a click on another ad for the same file, must
			// neither fetch again nor charge again. The second one is only marked installed.
			new AdClickThread(ad).run(); // clicked again: already loaded
			AdItem again = new AdItem(); // another ad with the package already saved
			again.adId = 403;
			again.actionType = 3;
			again.clickUrl = ad.clickUrl;
			again.description = B + "/track/charge?ad=403";
			again.context = a;
			new AdClickThread(again).run();
			assertTrue(again.installed);
			r = server.records();
			assertEquals(1, count(r, "get /files/game.apk"));
			assertEquals(1, count(r, "ping /track/charge?ad=402"));
			assertEquals(0, count(r, "ping /track/charge?ad=403"));

			// a download cut short leaves no package that the next click would take as saved
			try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				// A one-shot server on a free loopback port promises 1000 bytes but sends 2 and
				// closes. The click must not leave a truncated cut.apk behind.
				new Thread(() -> {
					try (Socket s = cut.accept()) {
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\nPK".getBytes("UTF-8"));
					} catch (Exception e) {
					}
				}).start();
				AdItem partial = new AdItem();
				partial.actionType = 3;
				partial.clickUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.apk";
				partial.context = a;
				new AdClickThread(partial).run();
				assertFalse(new File(apk.getParentFile(), "cut.apk").exists());
			}
		} finally {
			server.stop();
		}
	}
}
