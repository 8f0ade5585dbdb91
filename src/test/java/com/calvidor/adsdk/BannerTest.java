/*
 * Drives AdwoAdView inside BannerActivity against a StubServer that answers with ad blocks in
 * order. The tests advance the paused main looper to fire refresh timers, and sleep in real time
 * so network threads can finish. Each test writes its blocks to a file, starts the server and the
 * host, then uses await on the callbacks or counts the requests the server logged. Static SDK
 * fields are reset before each test, and the request clock is backdated so the five-second spacing
 * never holds back the first request.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calvidor.adsdk.example.BannerActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The HTML banner (BannerActivity hosts it) against the stand-in: requests, popup ads, page commands. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * The 32-character PID every request must carry; the 16-character prefix of it is refused.
	 */
	static final String PID = "0123456789abcdef0123456789abcdef";
	/**
	 * Ad blocks in StubServer's text form; {base} becomes StubServer.BASE, as the loaded URLs
	 * show, and blocks are answered in the order they are joined.
	 */
	static final String AD1 = "endpoint=ad\nid=101\ndownloadUrl={base}/page/b1.html\ntrackers=com.calvidor.adsdk.example|1.0\n\n";
	static final String AD2 = "endpoint=ad\nid=102\ndownloadUrl={base}/page/b2.html\n\n";
	/**
	 * The popup page loads clickUrl; once the popup closes, the banner shows downloadUrl.
	 */
	static final String POPUP = "endpoint=ad\nid=103\ndownloadUrl={base}/page/b3.html\nclickUrl={base}/page/land.html\n\n";

	StubServer server;
	ActivityController<BannerActivity> host;

	@Before
	public void resetGlobals() throws Exception {
		// These statics outlive a single test, so each test starts from a 30 s interval, no PID,
		// empty counts, no last ad and no command running.
		AdSettings.refreshInterval = 30;
		AdIds.publisherId = null;
		AdIds.adCounts.clear();
		AdIds.clickCounts.clear();
		AdSizes.lastAdId = 0;
		AdWebView.busy = false;
		lastRequest(5000);
	}

	@After
	public void stopServer() throws Exception {
		// Null when start was never called, or when the test already stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	/** The stand-in serving these ad blocks, then the host activity: permissions granted and focus given, as on a device. */
	BannerActivity start(String ads) throws Exception {
		// StubServer reads its replies from a file, so the blocks are written under target first;
		// every test overwrites the same file.
		Files.write(Paths.get("target/BannerTest-ads.txt"), ads.getBytes("UTF-8"));
		server = new StubServer("target/BannerTest-ads.txt");
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest asks for, since a view missing one refuses to
		// request ads.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Window focus is given as well, because without it a due refresh sends nothing.
		host = Robolectric.buildActivity(BannerActivity.class).setup().windowFocusChanged(true);
		return host.get();
	}

	/** Sets when the last request started; the 5 s limit counts wall-clock time. */
	static void lastRequest(long msAgo) throws Exception {
		// lastRequestAt is private, so it is set by reflection; it is static, so the target object
		// is null.
		Field f = AdIds.class.getDeclaredField("lastRequestAt");
		f.setAccessible(true);
		// msAgo 5000 puts the last request exactly at the limit; 4000 puts it one second inside.
		f.setLong(null, System.currentTimeMillis() - msAgo);
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs the tasks that fall due, so
		// 30000 fires a 30 s refresh without waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls for up to 400 × 50 ms = 20 s of real time, running due main-looper tasks after each
	 * sleep so results posted by network threads arrive; the final assert fails the test on
	 * timeout.
	 */
	static void await(Check done) throws Exception {
		for (int i = 0; i < 400 && !done.ok(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(done.ok());
	}

	String[] requests() throws Exception {
		// Keeps only the lines the server logged for ad requests, in the order they arrived.
		return Arrays.stream(server.records().split("\n")).filter(l -> l.startsWith("ad /ad")).toArray(String[]::new);
	}

	/** Waits a little so that a request in flight would reach the stand-in, then counts them. */
	int settledRequests() throws Exception {
		// Half a second of real time with the looper drained at each step, so a count taken right
		// after a timer fires also includes a request still on its way.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idle(0);
		}
		return requests().length;
	}

	@Test
	public void bannerShowsRefreshesAndReportsCounts() throws Exception {
		BannerActivity act = start(AD1 + AD2);
		await(() -> act.banner.hasAd());
		assertEquals(101, act.banner.ad.getAd().adId);
		assertEquals(StubServer.BASE + "/page/b1.html", shadowOf(act.banner.ad).getLastLoadedUrl());
		// The first ad fades in; a later swap uses CameraFlipAnimation instead.
		assertTrue(act.banner.getAnimation() instanceof AlphaAnimation);
		assertEquals("[onReceiveAd]", act.received.toString());
		assertEquals(101, AdSizes.lastAdId); // its tracker names the host app at its version, 1.0
		AdIds.clickCounts.put(101, (short) 2); // two clicks, as AdClickThread counts them

		lastRequest(5000);
		idle(30000); // AdSettings.refreshInterval
		await(() -> act.received.size() == 2);
		assertTrue(act.banner.getAnimation() instanceof CameraFlipAnimation);
		// Lets the flip run out before the ad in place is checked.
		idle(1000);
		assertEquals(102, act.banner.ad.getAd().adId);
		// The old ad view has been removed, not stacked under the new one.
		assertEquals(1, act.banner.getChildCount());
		String[] sent = requests();
		// The first request reports no counts. The second reports ad 101 shown once and the two
		// clicks, and clickCounts is emptied after it.
		assertTrue(sent[0], sent[0].contains("pid=" + PID + " ") && sent[0].contains("counts= combo= "));
		assertTrue(sent[1], sent[1].contains("counts=101:1 combo=101:2 "));
		assertTrue(AdIds.clickCounts.isEmpty());

		// Hiding the banner drops its ad and every child view.
		act.banner.setVisibility(View.INVISIBLE);
		assertFalse(act.banner.hasAd());
		assertEquals(0, act.banner.getChildCount());
	}

	@Test
	public void refreshKeepsIntervalFiveSecondsFocusAndSingleRequest() throws Exception {
		BannerActivity act = start(AD1 + AD2);
		await(() -> act.banner.hasAd());
		// 20 is refused and the interval stays at 30; 60 is taken.
		act.banner.setRequestInterval(20);
		assertEquals(30, AdSettings.refreshInterval);
		act.banner.setRequestInterval(60);
		assertEquals(60, AdSettings.refreshInterval);

		// Last request 4 s ago, which is under the 5 s limit.
		lastRequest(4000);
		idle(30000); // the refresh set at attach: too close to the last request
		assertEquals(1, settledRequests());
		lastRequest(5000);
		// The skipped attempt came at 30 s, so with 60 s the next is due at 90 s: 59 s more gives
		// nothing, and one second more brings the second request.
		idle(59000); // rescheduled with the new 60 s
		assertEquals(1, settledRequests());
		idle(1000);
		await(() -> requests().length == 2);

		// Without window focus, a refresh that falls due sends nothing.
		host.windowFocusChanged(false);
		lastRequest(5000);
		idle(60000);
		assertEquals(2, settledRequests());
		host.windowFocusChanged(true);
		ViewGroup layout = (ViewGroup) act.banner.getParent();
		layout.removeView(act.banner); // none while detached
		lastRequest(5000);
		idle(60000);
		assertEquals(2, settledRequests());
		lastRequest(5000);
		layout.addView(act.banner); // attached again: a request at once
		await(() -> requests().length == 3);

		act.banner.setRequestInterval(0); // one request only: the one queued runs, none follows
		lastRequest(5000);
		idle(60000);
		await(() -> requests().length == 4);
		lastRequest(5000);
		// Three more intervals pass without another request.
		idle(180000);
		assertEquals(4, settledRequests());
	}

	@Test
	public void refusesWithoutPermissionBrowserActivityOrPid() throws Exception {
		BannerActivity act = start(AD1);
		await(() -> requests().length == 1);
		LinearLayout layout = (LinearLayout) act.banner.getParent();
		// Cleared so the next view cannot reuse the PID the first view set.
		AdIds.publisherId = null;
		lastRequest(5000);
		// The cast selects the AttributeSet constructor; a bare null would match more than one
		// constructor.
		layout.addView(new AdwoAdView(act, (AttributeSet) null)); // the XML constructor: PID from Adwo_PID
		await(() -> requests().length == 2);
		assertTrue(requests()[1].contains("pid=" + PID + " "));

		ShadowToast.reset();
		// A 16-character PID is refused with a toast and a log line.
		AdwoAdView shortPid = new AdwoAdView(act, "0123456789abcdef", true);
		assertEquals("Incorrect Adwo_PID: 0123456789abcdef", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Adwo SDK").stream().anyMatch(l -> l.msg.startsWith("Incorrect Adwo_PID")));
		shadowOf(act.getApplication()).denyPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AdwoAdView noPermission = new AdwoAdView(act, PID, true);
		// One toast for the short PID plus two for the view built without the two permissions
		// makes 3.
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("You must define permission : " + Manifest.permission.WRITE_EXTERNAL_STORAGE));
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the browser activity no longer declared, construction shows one more toast, making
		// 4.
		shadowOf(act.getPackageManager()).removeActivity(new ComponentName(act, AdwoAdBrowserActivity.class));
		AdwoAdView noBrowser = new AdwoAdView(act, PID, true);
		assertEquals("You must define activity : com.calvidor.adsdk.AdwoAdBrowserActivity.", ShadowToast.getTextOfLatestToast());
		assertEquals(4, ShadowToast.shownToastCount());

		// Refused views send nothing when attached: the count stays at the 2 made before.
		for (AdwoAdView refused : new AdwoAdView[] { shortPid, noPermission, noBrowser }) {
			lastRequest(5000);
			layout.addView(refused);
			assertEquals(2, settledRequests());
		}
	}

	@Test
	public void failuresCarryErrorCodesAndSameAdIsNotShownAgain() throws Exception {
		// The second block is the server error -23 and carries no ad.
		BannerActivity act = start(AD1 + "endpoint=ad\nerror=-23\n");
		await(() -> act.banner.hasAd());
		AdWebView first = act.banner.ad;
		lastRequest(5000);
		idle(30000);
		// One failed refresh adds two entries after onReceiveAd, the second naming
		// ERR_NOAD_LOWRANK.
		await(() -> act.received.size() == 3);
		assertEquals("[onReceiveAd, onFailedToReceiveAd, onFailedToReceiveAd ERR_NOAD_LOWRANK]", act.received.toString());
		lastRequest(5000);
		idle(30000);
		await(() -> act.received.size() == 5);
		// The following refresh ends in onFailedToReceiveRefreshedAd, and the banner keeps its
		// first AdWebView.
		assertEquals("onFailedToReceiveRefreshedAd", act.received.get(3));
		assertEquals(first, act.banner.ad);
		// With the server gone, the request times out and is reported as ERR_SOCKET_TIMEOUT.
		server.stop();
		server = null;
		lastRequest(5000);
		idle(30000);
		await(() -> act.received.size() == 7);
		assertEquals("onFailedToReceiveAd ERR_SOCKET_TIMEOUT", act.received.get(6));

		// Each code byte with the name parseAdInfo gives it: -31, -24 and -25 share ERR_NOAD_IP,
		// and 5, which is not listed, becomes OTHER_ERROR.
		String[] names = { "-29 ERR_INEXIST_PID", "-32 ERR_SERVERBUSY", "-28 ERR_INACTIVATED_PID", "-31 ERR_NOAD_IP",
				"-24 ERR_NOAD_IP", "-25 ERR_NOAD_IP", "-23 ERR_NOAD_LOWRANK", "-30 ERR_UNKNOWN", "-26 ERR_INCOMM",
				"-27 ERR_REQDATA", "5 OTHER_ERROR" };
		for (String n : names) {
			byte b = Byte.parseByte(n.split(" ")[0]);
			ErrorCode e = AdPacketCodec.parseAdInfo(new byte[] { b }).errorCode;
			assertEquals(n, e.getCode() + " " + e.getName());
		}
	}

	/**
	 * The PopupWindow shown most recently anywhere in the application.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The page WebView is the first child of the popup's content view.
	 */
	static WebView popupPage(PopupWindow p) {
		return (WebView) ((ViewGroup) p.getContentView()).getChildAt(0);
	}

	/**
	 * The window parameters sit on the content's root view and hold the position and animations
	 * the window was shown with.
	 */
	static WindowManager.LayoutParams place(PopupWindow p) {
		return (WindowManager.LayoutParams) p.getContentView().getRootView().getLayoutParams();
	}

	@Test
	public void popupAdShowsByBannerPlaceAndClosesAfterPageOrError() throws Exception {
		// Served in order: the banner ad, two popup ads, then popup ad 104.
		BannerActivity act = start(AD1 + POPUP + POPUP + "endpoint=ad\nid=104\ndownloadUrl={base}/page/b4.html\nclickUrl={base}/page/land4.html\n\n");
		await(() -> act.banner.hasAd());
		lastRequest(5000);
		idle(30000);
		await(() -> popup() != null);
		PopupWindow top = popup();
		assertTrue(top.isShowing());
		// The banner stays hidden while its popup is showing.
		assertEquals(View.INVISIBLE, act.banner.getVisibility());
		assertTrue(act.banner.hasAd()); // the popup ad is the banner's only ad
		assertEquals(act.banner.ad, act.banner.getChildAt(0));
		assertEquals(1, act.banner.getChildCount());
		assertEquals(StubServer.BASE + "/page/land.html", shadowOf(popupPage(top)).getLastLoadedUrl());
		assertEquals(0x7f060002, place(top).windowAnimations); // banner in the upper half
		int[] at = new int[2];
		act.banner.getLocationOnScreen(at);
		assertEquals(at[1], place(top).y); // anchored on the shown banner (the page has no height yet)
		// Finishing the page starts the countdown to closing.
		shadowOf(popupPage(top)).getWebViewClient().onPageFinished(popupPage(top), "");
		// Still open at 4.9 s and closed by 5.1 s, so the popup stays about 5 s after its page has
		// finished.
		idle(4900);
		assertTrue(top.isShowing());
		idle(200);
		assertFalse(top.isShowing());
		assertEquals(View.VISIBLE, act.banner.getVisibility());
		// Once the popup has closed, the banner shows the popup ad's downloadUrl page.
		assertEquals(StubServer.BASE + "/page/b3.html", shadowOf((WebView) act.banner.getChildAt(0)).getLastLoadedUrl());

		LinearLayout column = new LinearLayout(act);
		column.setOrientation(LinearLayout.VERTICAL);
		// A filler of height 0 and weight 1 takes all the free space, which pushes the new banner
		// to the bottom of the screen.
		column.addView(new View(act), new LinearLayout.LayoutParams(-1, 0, 1f));
		AdwoAdView low = new AdwoAdView(act, PID, true);
		column.addView(low, new LinearLayout.LayoutParams(-1, AdwoAdView.getAdHeight()));
		lastRequest(5000);
		// Attaching the new banner requests at once and gets the second popup ad.
		act.setContentView(column);
		await(() -> popup() != top);
		PopupWindow bottom = popup();
		assertEquals(0x7f060001, place(bottom).windowAnimations); // banner in the lower half
		low.getLocationOnScreen(at);
		assertEquals(at[1], place(bottom).y);
		// A load error closes the popup right away, with no 5 s wait.
		shadowOf(popupPage(bottom)).getWebViewClient().onReceivedError(popupPage(bottom), -2, "", "");
		idle(0);
		assertFalse(bottom.isShowing());
		assertEquals(View.VISIBLE, low.getVisibility());
		AdWebView old = low.ad;

		// The next refresh serves ad 104, again as a popup.
		lastRequest(5000);
		idle(30000);
		await(() -> popup() != bottom);
		assertTrue(popup().isShowing());
		assertEquals(1, low.getChildCount()); // the next ad replaced the old one
		assertTrue(low.ad != old && low.ad == low.getChildAt(0));
		act.setContentView(new View(act)); // detaching the banner closes its popup
		idle(0);
		assertFalse(popup().isShowing());
	}

	@Test
	public void pageCommandsReachBannerHandler() throws Exception {
		BannerActivity act = start(AD1);
		await(() -> act.banner.hasAd());
		AdWebView ad = act.banner.ad;
		WebViewClient page = shadowOf(ad).getWebViewClient();
		Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);

		assertTrue(page.shouldOverrideUrlLoading(ad, "adwo://adwoVibrate&count_2"));
		assertTrue(shadowOf(vibrator).isVibrating());
		idle(2000); // message 1
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(AdWebView.busy);

		String mp3 = StubServer.BASE + "/media/beep.mp3";
		// Tells ShadowMediaPlayer that the file lasts 100 ms and prepares with no delay, so
		// playback can finish.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, Uri.parse(mp3)), new ShadowMediaPlayer.MediaInfo(100, 0));
		AtomicInteger players = new AtomicInteger();
		// Counts the MediaPlayer instances created; count_2 makes two.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		page.shouldOverrideUrlLoading(ad, "adwo://adwoPlayAudio&count_2&url_" + mp3);
		idle(0);
		// Up to 40 rounds of 50 ms of real time and 50 ms of looper time while the command is
		// still running.
		for (int i = 0; i < 40 && AdWebView.busy; i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertEquals(2, players.get());
		assertFalse(AdWebView.busy);
		String gone = StubServer.BASE + "/media/gone.mp3"; // audio that cannot be prepared ends the command
		ShadowMediaPlayer.addException(DataSource.toDataSource(act, Uri.parse(gone)), new IOException("unreachable"));
		page.shouldOverrideUrlLoading(ad, "adwo://adwoPlayAudio&count_2&url_" + gone);
		idle(0);
		for (int i = 0; i < 40 && AdWebView.busy; i++) {
			Thread.sleep(50);
		}
		assertFalse(AdWebView.busy);

		// Puts the ad in its expanded state at 300 px, so restore has something to undo.
		ad.adInfo.expanded = true;
		ad.setLayoutParams(new ViewGroup.LayoutParams(-1, 300));
		page.shouldOverrideUrlLoading(ad, "adwo://adwoBannerRestore");
		idle(0);
		assertFalse(ad.adInfo.expanded);
		assertEquals(AdwoAdView.getAdHeight(), ad.getLayoutParams().height);
		// Restore also reports completion to the page through a javascript: URL.
		assertEquals("javascript:adwoDoBannerRestoreComplete();", shadowOf(ad).getLastLoadedUrl());

		// A full screen popup is opened so that adwoCloseAd has one to close.
		AdDisplayer.getInstance(act).displayAd(act.banner, StubServer.BASE + "/page/land.html");
		PopupWindow fullScreen = popup();
		assertTrue(fullScreen.isShowing());
		page.shouldOverrideUrlLoading(ad, "adwo://adwoCloseAd");
		idle(0);
		assertFalse(fullScreen.isShowing());

		// count_9 keeps the vibrator running long enough for detaching to stop it.
		page.shouldOverrideUrlLoading(ad, "adwo://adwoVibrate&count_9");
		assertTrue(shadowOf(vibrator).isVibrating());
		act.setContentView(new View(act)); // detaching sends 1 and 5
		idle(0);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(AdWebView.busy);
		assertNull(ad.videoView);
		((ViewGroup) ad.getParent()).removeView(ad); // attached elsewhere, then detached again
		// Attached and detached a second time; the test passes as long as nothing throws.
		act.setContentView(ad);
		act.setContentView(new View(act));
		idle(0);
	}
}
