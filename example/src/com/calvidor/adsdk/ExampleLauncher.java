/*
 * Runs the example BannerActivity under Robolectric against a StubServer and prints what the
 * banner's listener was told. The ad list comes from the system property "ads". run starts the
 * activity with its declared permissions granted, then polls until the activity has logged a
 * listener call. It prints the calls, the banner ad that is shown and the server's records. The
 * server is stopped in finally whether or not the run fails.
 */
package com.calvidor.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calvidor.adsdk.example.BannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example app under Robolectric against the ad-server stand-in and prints what the app
 * received. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		// Without the "ads" property the ad list is read from stubs/ads.txt.
		StubServer server = new StubServer(System.getProperty("ads", "stubs/ads.txt"));
		try {
			BannerActivity activity = start();
			// Up to 200 rounds of 50 ms give background work about ten seconds; the loop ends as
			// soon as the first listener call is logged.
			for (int i = 0; i < 200 && activity.received.isEmpty(); i++) {
				waitForMainThread();
			}
			System.out.println("listener calls: " + activity.received);
			// banner.ad is null when no banner ad was shown, for example after a failed request.
			AdWebView ad = activity.banner.ad;
			System.out.println(ad == null ? "no banner ad shown"
					: "banner ad " + ad.getAd().adId + " shown, page " + ad.getAd().getDownloadUrl());
			System.out.print("stand-in records:\n" + server.records());
		} finally {
			server.stop();
		}
	}

	/** Grants the permissions the manifest declares, as a device does, and starts the activity. */
	static BannerActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the package requests, so the permission checks in
		// AdIds.initDeviceInfo and refreshLocation pass.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		// setup drives the activity through create, start and resume, so onCreate has built the
		// banner before this returns.
		return Robolectric.buildActivity(BannerActivity.class).setup().get();
	}

	/** Lets background work finish and runs what it posted to the main thread. */
	static void waitForMainThread() throws InterruptedException {
		// The sleep lets worker threads finish first; idle then runs the callbacks they posted to
		// the main looper, which is how listener calls reach received.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
