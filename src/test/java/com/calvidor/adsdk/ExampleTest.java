/*
 * Starts the example banner activity against a stub server fed stubs/ads.txt. It pumps the main
 * thread until the banner holds an ad, then checks the ad's id, the onReceiveAd call and that the
 * ad view sits inside the banner.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvidor.adsdk.example.BannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

	@Test
	public void exampleActivityShowsBannerAdFromStandIn() throws Exception {
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			BannerActivity activity = ExampleLauncher.start();
			// Bounded wait of at most 200 main-thread turns, so a banner that never fills fails at
			// the assertion below rather than hanging.
			for (int i = 0; i < 200 && activity.banner.ad == null; i++) {
				ExampleLauncher.waitForMainThread();
			}
			assertNotNull(activity.banner.ad);
			assertEquals(101, activity.banner.ad.getAd().adId);
			assertTrue(activity.received.contains("onReceiveAd"));
			assertEquals(activity.banner, activity.banner.ad.getParent());
		} finally {
			server.stop();
		}
	}
}
