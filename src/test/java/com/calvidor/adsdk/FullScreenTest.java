/*
 * Drives the full-screen ad flow the way a host app does, against a stub server. A fresh
 * AdDisplayer singleton is bound to a Robolectric activity, an ad is requested, preloaded, shown
 * in a PopupWindow and dismissed, and the listener's callbacks are logged in order. newDisplayer
 * must run first in each test because it resets the singleton and clears the shared log. request
 * then waits until the first callback lands. Popup geometry is checked against a fixed 360x640 dp
 * screen at density 2.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FullScreenTest {

	/** What the host's FullScreenAdListener was told, in order (it is called from other threads). */
	static final List<Object> calls = new CopyOnWriteArrayList<Object>();

	/**
	 * Activity that newDisplayer built last; other test classes use its decor view as the parent
	 * for displayFullScreenAd.
	 */
	static Activity host;

	/** A host activity with the displayer on it, as an app sets it up (the displayer is a singleton). */
	static AdDisplayer newDisplayer() throws Exception {
		calls.clear();
		Field f = AdDisplayer.class.getDeclaredField("displayer");
		f.setAccessible(true);
		// Clears the private static singleton by reflection, so getInstance builds a displayer for
		// this test's activity instead of returning one bound to an earlier test's host.
		f.set(null, null);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AdDisplayer d = AdDisplayer.getInstance(host);
		d.initParems("0123456789abcdef0123456789abcdef", true, new FullScreenAdListener() {
			public void onReceiveAd(FSAd ad) { calls.add(ad); }
			public void onFailedToReceiveAd(ErrorCode e) { calls.add(e); }
			public void onLoadAdComplete() { calls.add("onLoadAdComplete"); }
			public void onAdDismiss() { calls.add("onAdDismiss"); }
			public void onDismissScreen(FSAd ad) { calls.add("onDismissScreen"); }
		});
		return d;
	}

	/**
	 * Returns the first callback the listener got: an FSAd on success or an ErrorCode on failure.
	 * If nothing arrives within 200 main-thread turns, calls.get(0) throws
	 * IndexOutOfBoundsException. Callers must clear calls first, or an older entry is returned at
	 * once.
	 */
	static Object request(AdDisplayer d) throws Exception {
		d.requestFullScreenAd();
		for (int i = 0; i < 200 && calls.isEmpty(); i++) {
			ExampleLauncher.waitForMainThread();
		}
		return calls.get(0);
	}

	@Test
	public void hostRequestsDisplaysAndClosesFullScreenAd() throws Exception {
		File ads = new File("target/fs-two.txt"); // stubs/ads.txt, then a second full-screen ad
		Files.write(ads.toPath(), (new String(Files.readAllBytes(new File("stubs/ads.txt").toPath()), "UTF-8")
				+ "\n\nendpoint=fs\nid=202\nfsUrl={base}/page/fs2.html\n").getBytes("UTF-8"));
		StubServer server = new StubServer(ads.getPath());
		try {
			AdDisplayer d = newDisplayer();
			FSAd ad = (FSAd) request(d);
			assertEquals(201, ad.adid);
			assertSame(ad, d.fsAd);
			d.preLoadFullScreenAd();
			assertEquals(StubServer.BASE + "/page/fullscreen.html", shadowOf(d.webView).getLastLoadedUrl());
			// A null entry means ad 201 was never shown before, so it counts as zero.
			Short before = AdIds.adCounts.get(201);
			d.displayFullScreenAd(host.getWindow().getDecorView());
			assertEquals((before == null ? 0 : before) + 1, (int) AdIds.adCounts.get(201));
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			shadowOf(d.webView).getWebViewClient().onPageFinished(d.webView, ad.fsUrl);
			String params = AdIds.showClickParamsScript;
			// The 2 ms sleep gives the second onPageFinished a later clock, so the regenerated
			// parameter script must differ from the first.
			Thread.sleep(2);
			shadowOf(d.webView).getWebViewClient().onPageFinished(d.webView, ad.fsUrl); // loaded again: this load's time
			assertFalse(params.equals(AdIds.showClickParamsScript));
			d.buttonBar.findViewById(600).performClick(); // done
			assertFalse(popup.isShowing());
			assertEquals("onDismissScreen", calls.get(calls.size() - 1));

			calls.clear(); // a second ad: the reused layout holds one bar, the page gets this ad's id
			FSAd second = (FSAd) request(d);
			d.preLoadFullScreenAd();
			d.displayFullScreenAd(host.getWindow().getDecorView());
			assertEquals(2, ((ViewGroup) d.webView.getParent()).getChildCount());
			shadowOf(d.webView).getWebViewClient().onPageFinished(d.webView, second.fsUrl);
			assertTrue(AdIds.showClickParamsScript.contains("adwoParamSet.adid=202;"));
			d.buttonBar.findViewById(600).performClick();
		} finally {
			server.stop();
		}
	}

	/** Screen 720x1280 px at density 2. */
	@Test
	public void popupIsSizedFromTheAdAndFittedToTheScreen() throws Exception {
		AdDisplayer d = newDisplayer();
		// Worked case one: 300x200 dp at density 2 is 600x400 px, and centring that on 720x1280
		// gives x=(720-600)/2=60 and y=(1280-400)/2=440.
		int[][] cases = { // ad w, h (dp) -> x, y, width, height (px)
				{ 300, 200, 60, 440, 600, 400 }, // centred
				{ 400, 700, 0, 0, 720, 1280 }, // larger than the screen: clipped
				{ 0, 0, 0, 0, 720, 1280 } }; // no size from the server: the screen's size
		for (int[] c : cases) {
			d.fsAd = new FSAd();
			d.fsAd.width = c[0];
			d.fsAd.height = c[1];
			d.displayFullScreenAd(host.getWindow().getDecorView());
			assertEquals(c[2] + "," + c[3] + "," + c[4] + "," + c[5],
					d.xWindow + "," + d.yWindow + "," + d.wWindow + "," + d.hWindow);
		}
		// Dismissing needs no ad from a server; the listener still ends on onDismissScreen.
		d.dismissDisplayer();
		assertEquals("onDismissScreen", calls.get(calls.size() - 1));
	}

	@Test
	public void errorByteAndNoAnswerReachTheListenerAsErrors() throws Exception {
		File ads = new File("target/fs-error.txt");
		// The stub answers the fs endpoint with error -23, which reaches the listener as the
		// ErrorCode named ERR_NOAD_LOWRANK.
		Files.write(ads.toPath(), "endpoint=fs\nerror=-23\n".getBytes("UTF-8"));
		StubServer server = new StubServer(ads.getPath());
		AdDisplayer d;
		try {
			d = newDisplayer();
			assertEquals("ERR_NOAD_LOWRANK", ((ErrorCode) request(d)).getName());
		} finally {
			server.stop();
		}
		// The server is already stopped, so this request gets no answer; the displayer reports
		// code -22 and leaves fsAd null.
		calls.clear();
		ErrorCode e = (ErrorCode) request(d);
		assertEquals(-22, e.getCode());
		assertEquals("ERR_SOCKET_TIMEOUT", e.getName());
		assertNull(d.fsAd);
	}
}
