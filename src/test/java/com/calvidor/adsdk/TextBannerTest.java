/*
 * Tests the text banner AdwoAdView, ClickThread's handling of click URLs, and the refresh-interval
 * warnings, using stub servers started from ads files written under target/. Banner tests make
 * Robolectric mark windows visible so the attached banner's timer runs. They poll with until,
 * idling the main looper, because fetches finish off the main thread. The server serves the file's
 * records in order, one per request, and logs each request as a line that count and the regexes
 * read back.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextBannerTest {

	/**
	 * Sent with every text request; the server records it after pid=.
	 */
	static final String PID = "0123456789abcdef0123456789abcdef";

	/** Writes an ads file for the stand-in under target/ and starts it. */
	static StubServer server(String name, String ads) throws Exception {
		File f = new File("target/" + name + ".txt");
		Files.write(f.toPath(), ads.getBytes("UTF-8"));
		return new StubServer(f.getPath());
	}

	/**
	 * One text-endpoint record; the trailing blank line separates it from the next record in the
	 * file.
	 */
	static String textAd(int id, int kind, String text, String clickUrl) {
		return "endpoint=text\nid=" + id + "\nkind=" + kind + "\ntext=" + text + "\nsubtitle=sub\n"
				+ "imageUrl={base}/img/t" + id + ".png\nclickUrl=" + clickUrl + "\ncaption=Cap " + id + "\n\n";
	}

	/** Waits (bounded) for cond while running the main looper. */
	static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// At most 400 rounds of a 25 ms real sleep, about 10 s, each followed by running the due
		// main-looper tasks; the final assert fails the test if cond never held.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static int count(String records, String what) {
		// split takes a regex and the -1 limit keeps a trailing empty piece, so a match at the
		// very end still counts. Prefixing a newline lets the first line match a "\n..." pattern.
		// Example: "text a\ntext b\n" with "\ntext " splits into "", "a" and "b\n", giving 2.
		return ("\n" + records).split(what, -1).length - 1;
	}

	@Test
	public void colourBannerShowsFlipsRefreshesAndClicks() throws Exception {
		StubServer server = server("textbanner", textAd(301, 1, "First text ad", "{base}/clk?p0=301")
				+ textAd(301, 1, "First text ad", "{base}/clk?p0=301")
				+ textAd(302, 3, "Second text ad", "{base}/page/landing.html")
				+ "endpoint=text\nerror=-23\n");
		try {
			System.setProperty("robolectric.areWindowsMarkedVisible", "true");
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			List<String> calls = new CopyOnWriteArrayList<String>();
			// Colours are given without alpha, and the asserts show them made opaque: 0x123456
			// becomes 0xFF123456 for the background and 0x00FF0000 becomes 0xFFFF0000 for the
			// text. 600 is the top of the interval range the next test accepts without a warning.
			AdwoAdView banner = new AdwoAdView(activity, PID, 0x123456, 0x00FF0000, true, 600);
			banner.setListener(new AdListener() {
				public void onReceiveAd(AdwoAdView v) { calls.add("receive"); }
				public void onFailedToReceiveRefreshedAd(AdwoAdView v) { calls.add("same"); }
				public void onFailedToReceiveAd(AdwoAdView v) { calls.add("none"); }
				public void onFailedToReceiveAd(AdwoAdView v, ErrorCode e) { calls.add("error"); }
			});
			LinearLayout layout = new LinearLayout(activity);
			layout.addView(banner);
			activity.setContentView(layout);

			// attached and visible: the timer's first run fetches ad 301, which fades in
			until(() -> banner.adContent != null && banner.getAnimation() instanceof AlphaAnimation);
			AdContentView first = banner.adContent;
			assertEquals(301, first.getAdData().adId);
			assertEquals(first, banner.getChildAt(0));
			assertEquals("receive", calls.get(0));
			TextView text = (TextView) first.getChildAt(1);
			assertEquals("First text ad", text.getText().toString());
			assertEquals(0xFFFF0000, text.getCurrentTextColor());
			assertEquals("Cap 301", ((TextView) first.getChildAt(2)).getText().toString());
			assertEquals(0xFF123456, ((ColorDrawable) first.getBackground()).getColor());
			until(() -> first.getChildAt(0).getVisibility() == View.VISIBLE);
			assertNotNull(((ImageView) first.getChildAt(0)).getDrawable());
			assertEquals(50, banner.getHeight());
			// type=0 marks the banner's requests, as type=3 marks the overlay's.
			assertTrue(server.records().contains("text pid=" + PID + " type=0"));

			// a click follows the clk?p0 URL with the time as p1 and opens the in-app browser
			first.performClick();
			until(() -> AdIds.clickedAdIds.contains(301));
			// Only this clk?p0 URL gains &p1 with fourteen digits of time; the regex requires the
			// record line to end right after them.
			assertTrue(server.records().matches("(?s).*ping /clk\\?p0=301&p1=\\d{14}\n.*"));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(AdwoAdBrowserActivity.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getStringExtra("url").contains("/clk?p0=301&p1="));

			// the same ad again keeps the content; another one flips in; none is a failure
			banner.requestAd();
			until(() -> calls.contains("same"));
			assertEquals(first, banner.adContent);
			banner.requestAd();
			// Waiting for a single child as well ensures the flip has removed the old content
			// view.
			until(() -> banner.adContent.getAdData().adId == 302 && banner.getChildCount() == 1);
			assertTrue(banner.getAnimation() instanceof CameraFlipAnimation);
			assertEquals(View.VISIBLE, banner.adContent.getVisibility());
			banner.requestAd();
			until(() -> calls.contains("none"));
			// The four text records in order: 301 received, 301 again reported as the same, 302
			// received, then error -23 reported as none.
			assertEquals("[receive, same, receive, none]", calls.toString());

			// screen off stops requests, screen on lets them go again
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
			banner.requestAd();
			// The 300 ms pause gives any request time to reach the server; the count staying at 4
			// shows the screen-off requestAd sent nothing.
			Thread.sleep(300);
			assertEquals(4, count(server.records(), "\ntext "));
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			shadowOf(Looper.getMainLooper()).idle();
			banner.requestAd();
			// A fifth callback shows that requests go out again after screen on.
			until(() -> calls.size() == 5);
		} finally {
			// Cleared so later tests in the same JVM start with Robolectric's default window
			// visibility.
			System.clearProperty("robolectric.areWindowsMarkedVisible");
			server.stop();
		}
	}

	@Test
	public void refreshIntervalWarnsOutsideTwentyToSixHundredAndZeroIsOff() throws Exception {
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// 10 and 601 fall outside 20..600 and must warn; 20 and 600 are the inclusive bounds;
			// -5 must not warn.
			for (int s : new int[] {10, 20, 600, 601, -5}) {
				ShadowLog.clear();
				new AdwoAdView(activity, PID, 0, 0, false, s);
				boolean warned = ShadowLog.getLogsForTag("Adwo SDK").stream()
						.anyMatch(l -> l.msg.startsWith("Fresh ads Interval(" + s + ")"));
				assertEquals("interval " + s, s == 10 || s == 601, warned);
			}
			// no stand-in runs, so each request fails at once: a shown banner requests only with a timer
			List<String> calls = new CopyOnWriteArrayList<String>();
			// The interval-0 banner is shown first and then replaced by the interval-1 one;
			// calls.get(0) being "none 1" shows the interval-0 banner requested nothing while
			// shown.
			for (int s : new int[] {0, 1}) {
				AdwoAdView banner = new AdwoAdView(activity, PID, 0, 0, false, s);
				banner.setListener(new AdListener() {
					public void onReceiveAd(AdwoAdView v) { }
					public void onFailedToReceiveRefreshedAd(AdwoAdView v) { }
					public void onFailedToReceiveAd(AdwoAdView v) { calls.add("none " + s); }
					public void onFailedToReceiveAd(AdwoAdView v, ErrorCode e) { }
				});
				activity.setContentView(banner);
				Thread.sleep(500);
				shadowOf(Looper.getMainLooper()).idle();
			}
			until(() -> calls.size() >= 2);
			assertEquals("none 1", calls.get(0));
			// Detaches the last banner from the window before the test ends.
			activity.setContentView(new View(activity));
		} finally {
			System.clearProperty("robolectric.areWindowsMarkedVisible");
		}
	}

	/**
	 * Calls run() rather than start(), so the click happens on the test thread and the list is
	 * complete when click returns; kind becomes the ad's actionType.
	 */
	static List<String> click(Activity activity, int kind, String url) {
		List<String> calls = new CopyOnWriteArrayList<String>();
		AdItem ad = new AdItem();
		ad.adId = 9;
		ad.actionType = (byte) kind;
		ad.clickUrl = url;
		ad.context = activity;
		ad.callback = new ClickCallback() {
			public void onClickStart() { calls.add("start"); }
			public void onClickEnd() { calls.add("end"); }
		};
		new ClickThread(ad).run();
		return calls;
	}

	@Test
	public void clickAddsTimeOnlyToClkUrlsAndGoesThroughTheProxyInProxyModes() throws Exception {
		// The server answers /call and /mail with each record's target; the kind 13 target packs
		// address, subject and body separated by |.
		StubServer server = server("click", "endpoint=text\nid=8\nkind=8\nclickUrl={base}/call\ntarget=5550142\n\n"
				+ "endpoint=text\nid=13\nkind=13\nclickUrl={base}/mail\ntarget=me@h.example|Subj|Body\n");
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			assertEquals("[start, end]", click(activity, 3, StubServer.BASE + "/clk?p0=9").toString());
			click(activity, 3, StubServer.BASE + "/go?p0=9");
			// Exactly these two ping lines in this order: the clk URL gains &p1 with fourteen
			// digits, and the go URL is requested unchanged.
			assertTrue(server.records().matches("ping /clk\\?p0=9&p1=\\d{14}\nping /go\\?p0=9\n"));
			// type 3: the click URL answers with the address to view
			assertEquals("ok", shadowOf(activity).getNextStartedActivity().getDataString());
			click(activity, 8, StubServer.BASE + "/call"); // kind 8 dials what its click URL answers: the ad's target
			Intent dial = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL + " tel:5550142", dial.getAction() + " " + dial.getDataString());
			click(activity, 13, StubServer.BASE + "/mail"); // kind 13: a mail to the target's address
			Intent mail = shadowOf(activity).getNextStartedActivity();
			assertEquals("message/rfc822 me@h.example Subj Body", mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
					+ " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));

			// the carrier proxy (port 80 of this machine) is not there, so nothing reaches the stand-in
			AdSizes.PROXY_HOST_1 = "127.0.0.1".getBytes();
			AdSizes.PROXY_HOST_2 = AdSizes.PROXY_HOST_1;
			for (int mode : new int[] {AdIds.PROXY_A, AdIds.PROXY_B, AdIds.PROXY_C}) {
				AdIds.connectionMode = mode;
				// Each proxy-mode click still reports start and end even though its request never
				// arrives.
				assertEquals("[start, end]", click(activity, 3, StubServer.BASE + "/clk?p0=" + mode).toString());
			}
			// Four pings: /clk, /go, /call and /mail; none of the three proxy-mode clicks reached
			// the server.
			assertEquals(4, count(server.records(), "\nping "));
		} finally {
			// connectionMode is static, so it is reset to DIRECT for the tests that follow.
			AdIds.connectionMode = AdIds.DIRECT;
			server.stop();
		}
	}
}
