/*
 * Opens AdwoAdBrowserActivity with various intent extras and checks the WebAdLayout it builds: the
 * URL loaded, the transition, the title and progress, the control bar buttons, and the handling of
 * each kind of link. Web view callbacks are called by hand through the shadow WebView. The
 * download tests run against a StubServer and poll in real time while their threads fetch files.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	static final String B = StubServer.BASE;

	/**
	 * Builds and resumes the browser activity from the given extras, or from none when null, and
	 * returns its layout.
	 */
	static WebAdLayout open(Intent extras) throws Exception {
		ClickTest.host();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AdwoAdBrowserActivity.class);
		if (extras != null) {
			i.putExtras(extras);
		}
		Activity a = Robolectric.buildActivity(AdwoAdBrowserActivity.class, i).create().start().resume().get(); // not drawn yet: the transition is still set
		return (WebAdLayout) a.findViewById(WebAdLayout.GENERAL_ID);
	}

	static String loaded(WebAdLayout b) {
		// The last URL the shadow WebView was asked to load.
		return shadowOf(b.webView).getLastLoadedUrl();
	}

	@Test
	public void browserShowsUrlWithTitleProgressBarButtonsReloadAndClose() throws Exception {
		WebAdLayout b = open(new Intent().putExtra("url", B + "/page/landing.html").putExtra("recurl", B + "/track/rec"));
		Activity a = b.getActivity();
		WebView web = b.webView;
		assertEquals(B + "/page/landing.html", loaded(b));
		// Opening with a url extra records that URL in AdSizes.lastUrl.
		assertEquals(B + "/page/landing.html", AdSizes.lastUrl);
		// 600 ms is the transition length when no transitionTime extra is given.
		assertEquals(600, b.getAnimation().getDuration());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Landing");
		assertEquals("Landing", a.getTitle());
		// Progress 40 becomes 4000: the window progress bar runs from 0 to 10000, so the
		// percentage is multiplied by 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		android.widget.ProgressBar bar = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("progress_horizontal", "id", "android"));
		assertEquals(4000, bar.getProgress());
		assertFalse(web.getSettings().getAllowFileAccess());
		List<Boolean> granted = new CopyOnWriteArrayList<Boolean>();
		// The callback records the allow flag; nothing is granted before the dialog is answered.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://h.example", (origin, allow, retain) -> granted.add(allow));
		assertTrue(granted.isEmpty()); // the user is asked first
		// Refusing in the dialog passes false once the looper runs the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", granted.toString());

		// false lets the WebView load an ordinary http link by itself.
		assertFalse(b.client.shouldOverrideUrlLoading(web, B + "/page/two.html")); // loads in place
		shadowOf(web).pushEntryToHistory(B + "/page/landing.html"); // the page's history, as a WebView keeps it
		shadowOf(web).pushEntryToHistory(B + "/page/two.html");
		b.client.onPageFinished(web, B + "/page/two.html");
		// At the end of the history back shows and forward is hidden; the hidden button is
		// INVISIBLE, not GONE.
		assertEquals(View.VISIBLE + " " + View.INVISIBLE, b.backButton.getVisibility() + " " + b.forwardButton.getVisibility());
		b.backButton.performClick();
		assertEquals(B + "/page/landing.html", web.getOriginalUrl());
		b.client.onPageFinished(web, loaded(b));
		assertEquals(View.INVISIBLE + " " + View.VISIBLE, b.backButton.getVisibility() + " " + b.forwardButton.getVisibility());
		b.forwardButton.performClick();
		assertEquals(B + "/page/two.html", web.getOriginalUrl());
		b.client.onPageFinished(web, loaded(b));
		assertEquals(View.VISIBLE + " " + View.INVISIBLE, b.backButton.getVisibility() + " " + b.forwardButton.getVisibility());

		// Reload loads the recurl extra, not the current page.
		b.reloadButton.performClick();
		assertEquals(B + "/track/rec", loaded(b));
		b.controlBar.getChildAt(0).performClick(); // the close button
		assertTrue(a.isFinishing());
	}

	@Test
	public void extrasDefaultsWithoutAndWithExtras() throws Exception {
		// Cleared so the check below can show that opening without a url leaves it untouched.
		AdSizes.lastUrl = null;
		WebAdLayout b = open(null);
		// Without extras, a default address is loaded.
		assertEquals("http://www.adsite.example", loaded(b));
		assertNull(AdSizes.lastUrl);
		assertEquals(600, b.getAnimation().getDuration());
		assertEquals(0, b.getPaddingTop());
		// By default the web view is laid out below the view with id 100; with only a url extra
		// there is no such rule, which reads as 0.
		assertEquals(100, ((RelativeLayout.LayoutParams) b.webView.getLayoutParams()).getRule(RelativeLayout.BELOW));
		assertEquals(View.VISIBLE, b.controlBar.getVisibility());
		assertTrue(b.backButton.hasOnClickListeners());
		assertFalse(shadowOf(b.webView).getBackgroundColor() == 0);
		assertNull(b.reloadButton);

		b = open(new Intent().putExtra("url", B + "/page/landing.html"));
		assertEquals(0, ((RelativeLayout.LayoutParams) b.webView.getLayoutParams()).getRule(RelativeLayout.BELOW));
		assertEquals(View.VISIBLE, b.controlBar.getVisibility());

		// Each extra changes one default: a 100 ms transition, top padding, title bar, a hidden
		// and disabled bottom bar, a transparent background and an empty recurl.
		b = open(new Intent().putExtra("transitionTime", 100L).putExtra("shouldResizeOverlay", 32)
				.putExtra("shouldShowTitlebar", true).putExtra("shouldShowBottomBar", false)
				.putExtra("shouldEnableBottomBar", false).putExtra("shouldMakeOverlayTransparent", true).putExtra("recurl", ""));
		assertEquals(100, b.getAnimation().getDuration());
		// The top padding is 2 dp, converted to pixels by the screen density.
		assertEquals((int) (2 * b.getResources().getDisplayMetrics().density), b.getPaddingTop());
		assertEquals(100, ((RelativeLayout.LayoutParams) b.webView.getLayoutParams()).getRule(RelativeLayout.BELOW));
		assertEquals(View.INVISIBLE, b.controlBar.getVisibility());
		// A disabled bottom bar leaves its buttons without click listeners.
		assertFalse(b.backButton.hasOnClickListeners());
		assertEquals(0, shadowOf(b.webView).getBackgroundColor());
		// An empty recurl gives no reload button, the same as no recurl at all.
		assertNull(b.reloadButton);
	}

	@Test
	public void linkKindsOpenIntentsOrDownload() throws Exception {
		// Serves the files that the download links fetch.
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			WebAdLayout b = open(new Intent().putExtra("url", B + "/page/landing.html"));
			Activity a = b.getActivity();
			BrowserWebViewClient c = b.client;
			// Each non-web scheme is consumed (true) and becomes an activity intent, which next
			// reads back.
			assertTrue(c.shouldOverrideUrlLoading(b.webView, "tel:10086"));
			assertEquals(Intent.ACTION_DIAL + " tel:10086", next(a));
			assertTrue(c.shouldOverrideUrlLoading(b.webView, "sms:10086"));
			assertEquals(Intent.ACTION_VIEW + " sms:10086", next(a));
			assertTrue(c.shouldOverrideUrlLoading(b.webView, "market://details?id=x.y"));
			assertEquals(Intent.ACTION_VIEW + " market://details?id=x.y", next(a));
			// An .mp3 link opens a viewer with its MIME type instead of loading in the page.
			assertTrue(c.shouldOverrideUrlLoading(b.webView, B + "/media/beep.mp3"));
			assertEquals(Intent.ACTION_VIEW + " " + B + "/media/beep.mp3 audio/mpeg", next(a));
			// Both an .apk and a .png go through the download path, and each notification title
			// names its file.
			assertEquals("game2.apk下载完成", download(b, B + "/files/", "game2.apk"));
			assertEquals("pic-8x8.png下载完成", download(b, B + "/img/", "pic-8x8.png"));
			// None of these links changed the page that is shown.
			assertEquals(B + "/page/landing.html", loaded(b));

			// no SD card: each download link shows its dialog, and nothing escapes the download thread
			List<Throwable> escaped = new CopyOnWriteArrayList<Throwable>();
			Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
			// Records exceptions thrown on any thread, so a crash in the download thread fails the
			// test instead of going unseen.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> escaped.add(e));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			try {
				for (String name : new String[] { "/files/game3.apk", "/img/pic3.png" }) {
					ShadowAlertDialog.reset();
					assertTrue(c.shouldOverrideUrlLoading(b.webView, B + name));
					// Polls up to 100 × 20 ms for either the dialog or an escaped exception.
					for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null && escaped.isEmpty(); i++) {
						Thread.sleep(20);
						shadowOf(Looper.getMainLooper()).idle();
					}
					assertTrue(escaped.toString(), escaped.isEmpty());
					assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
					// The dialog message ends with the file name.
					assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(name.substring(name.lastIndexOf('/') + 1)));
				}
			} finally {
				// Restored so later tests see the usual handler.
				Thread.setDefaultUncaughtExceptionHandler(before);
			}
		} finally {
			server.stop();
		}
	}

	static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next one.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getAction() + " " + i.getData() + (i.getType() == null ? "" : " " + i.getType());
	}

	/** Follows the link and waits for its thread: the file under adwo/ and the "download finished" notification. */
	static String download(WebAdLayout b, String dir, String name) throws Exception {
		// Deleted first, so that exists() afterwards proves this download wrote the file.
		File f = new File(Environment.getExternalStorageDirectory(), "adwo/" + name);
		f.delete();
		NotificationManager nm = (NotificationManager) b.getContext().getSystemService(Activity.NOTIFICATION_SERVICE);
		// Cancelling every notification keeps size() at zero until the download's own notification
		// appears.
		nm.cancelAll();
		assertTrue(b.client.shouldOverrideUrlLoading(b.webView, dir + name));
		// Waits up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && shadowOf(nm).size() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(f.exists());
		return shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE);
	}
}
