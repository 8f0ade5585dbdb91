/*
 * Tests AdOverlay, a view an activity sets as its content that fetches one type-3 text ad and
 * reports to a CloseCallback. With an ad, it shows the ad's text and calls close when clicked. Its
 * exit button plays a shrink animation, after which the content comes back. With no ad, it calls
 * fail and finishes the activity. server, textAd and until are borrowed from TextBannerTest.
 */
package com.calvidor.adsdk;

import static com.calvidor.adsdk.TextBannerTest.server;
import static com.calvidor.adsdk.TextBannerTest.textAd;
import static com.calvidor.adsdk.TextBannerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/** The host's close handler, as an activity hands it in. */
	static AdOverlay overlay(Activity activity, List<String> calls) {
		// Logs which callback ran, and in what order, into the caller's thread-safe list.
		AdOverlay overlay = new AdOverlay(activity, new AdOverlay.CloseCallback() {
			public void close() { calls.add("close"); }
			public void fail() { calls.add("fail"); }
		});
		// Setting the overlay as content attaches it to the activity's window.
		activity.setContentView(overlay);
		return overlay;
	}

	@Test
	public void overlayShowsTypeThreeAdClosesAndShrinksOnExit() throws Exception {
		StubServer server = server("overlay", textAd(303, 3, "Overlay ad", "{base}/page/landing.html"));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			List<String> calls = new CopyOnWriteArrayList<String>();
			AdOverlay overlay = overlay(activity, calls);
			// Waits for the fetched ad's content view; the server's record line then shows the
			// overlay asked for type 3.
			until(() -> overlay.contentView != null);
			assertTrue(server.records().contains(" type=3 "));
			assertEquals("Overlay ad", ((TextView) overlay.contentView.getChildAt(1)).getText().toString());
			assertEquals(View.VISIBLE, overlay.exitButton.getVisibility());

			// A click on the overlay itself reports close exactly once and leaves the activity
			// running.
			overlay.performClick();
			assertEquals("[close]", calls.toString());

			overlay.exitButton.performClick();
			assertEquals(overlay.shrinkAnimation, overlay.contentView.getAnimation());
			assertEquals(View.INVISIBLE, overlay.exitButton.getVisibility());
			// Sixteen seconds of virtual time let the shrink run out; afterwards the exit button
			// and the clickable content are visible again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertEquals(View.VISIBLE, overlay.exitButton.getVisibility());
			assertEquals(View.VISIBLE, overlay.contentView.getVisibility());
			assertTrue(overlay.contentView.isClickable());
			assertTrue(!activity.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void overlayWithoutAdFailsAndFinishes() throws Exception {
		StubServer server = server("overlay-none", "endpoint=text\nerror=-23\n");
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			List<String> calls = new CopyOnWriteArrayList<String>();
			overlay(activity, calls);
			// Error -23 leaves the overlay without an ad, so it calls fail and finishes the host
			// activity.
			until(activity::isFinishing);
			assertEquals("[fail]", calls.toString());
		} finally {
			server.stop();
		}
	}
}
