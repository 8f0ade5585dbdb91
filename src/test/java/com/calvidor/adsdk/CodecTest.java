/*
 * Checks AdPacketCodec end to end. Ads are written as key=value blocks, separated by blank lines
 * and tagged by endpoint "ad" or "fs", and the StubServer answers with them. Requests from
 * AdIds.loadAdItem and AdDisplayer.requestFSAd are encoded, the server logs their decoded fields,
 * and the replies are decoded into AdItem and FSAd. The tests also cover clearing the per-ad count
 * maps after sending, an FSAd Parcel round trip, error bytes mapped to ErrorCode, and replies
 * truncated at every length.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	/**
	 * 32 hex characters, matching the publisher id the server logs back.
	 */
	static final String PID = "0123456789abcdef0123456789abcdef";

	/**
	 * One block for the /ad endpoint and one for /fs. Space-separated values become lists, as the
	 * trackers entry "com.a com.b|2" becomes two items.
	 */
	static final String ADS = "endpoint=ad\nid=7\nactionType=12\ntext=Seven\nclickUrl={base}/page/c.html\n"
			+ "downloadUrl={base}/page/d.html\nimageUrl={base}/img/i.png\nimpressions={base}/i1 {base}/i2\n"
			+ "clicks={base}/c1 {base}/c2\nautoInstall=false\ntrackers=com.a com.b|2\niconUrl={base}/rec\n"
			+ "mimeType=video/mp4\n\nendpoint=fs\nid=9\nadType=3\ntext=Nine\nclickUrl={base}/page/c.html\n"
			+ "imgUrl={base}/img/f.png\nfsUrl={base}/page/f.html\nimpressions={base}/fi\nclicks={base}/fc\n"
			+ "html=<p>nine</p>\n";

	static StubServer serve(String ads) throws Exception {
		// A fixed path, so each call overwrites the previous ad file.
		File f = new File("target/codec-ads.txt");
		Files.write(f.toPath(), ads.getBytes("UTF-8"));
		return new StubServer(f.getPath());
	}

	@Test
	public void adAndFullScreenAdGoToTheStandInAndBackAndTheFSAdParcels() throws Exception {
		StubServer server = serve(ADS);
		try {
			Context c = RuntimeEnvironment.getApplication();
			AdIds.setPublisherId(PID);
			// The static count maps are cleared and then seeded, so the request carries exactly
			// counts=7:3 and combo=8:2.
			AdIds.adCounts.clear();
			AdConstants.DISPLAY_COUNTS.clear();
			AdIds.adCounts.put(7, (short) 3);
			AdIds.clickCounts.clear();
			AdIds.clickCounts.put(8, (short) 2);
			AdItem ad = AdIds.loadAdItem(c, 5);
			assertTrue(server.records().contains("ad /ad pid=" + PID + " locationStyle=0 screenStyle=5 counts=7:3 combo=8:2"));
			assertTrue(AdIds.adCounts.isEmpty() && AdIds.clickCounts.isEmpty()); // sent once
			String b = StubServer.BASE;
			assertNull(ad.errorCode);
			assertEquals(7, ad.adId);
			assertEquals(12, ad.actionType);
			assertEquals("Seven", ad.name);
			assertEquals(b + "/page/c.html", ad.clickUrl);
			assertEquals(b + "/page/d.html", ad.downloadUrl);
			assertEquals(b + "/img/i.png", ad.imageUrl);
			assertEquals(Arrays.asList(b + "/i1", b + "/i2"), ad.impressions);
			assertEquals(Arrays.asList(b + "/c1", b + "/c2"), ad.clicks);
			assertFalse(ad.autoInstall);
			assertEquals(Arrays.asList("com.a", "com.b|2"), ad.trackers);
			assertEquals(b + "/rec", ad.iconUrl);
			assertEquals("video/mp4", ad.mimeType);

			FSAd fs = AdDisplayer.requestFSAd(c, (byte) 1);
			assertTrue(server.records().contains("ad /fs pid=" + PID + " locationStyle=0 screenStyle=1"));
			// The data position must be reset to 0 before reading the Parcel back. The beacon
			// lists are checked on the original only.
			Parcel p = Parcel.obtain();
			fs.writeToParcel(p, 0);
			p.setDataPosition(0);
			FSAd back = (FSAd) FSAd.CREATOR.createFromParcel(p);
			for (FSAd a : new FSAd[] { fs, back }) {
				assertNull(a.getError());
				assertEquals(9, a.adid);
				assertEquals(3, a.adType);
				assertEquals("Nine", a.text);
				assertEquals(b + "/page/c.html", a.clickURL);
				assertEquals(b + "/img/f.png", a.imgURL);
				assertEquals(b + "/page/f.html", a.fsUrl);
				assertEquals("<p>nine</p>", a.htmlContent);
			}
			assertEquals(Arrays.asList(b + "/fi"), fs.beaconUrlList);
			assertEquals(Arrays.asList(b + "/fc"), fs.clickBeacons);
		} finally {
			server.stop();
		}
	}

	@Test
	public void everyErrorByteHasItsErrorCode() throws Exception {
		// Each entry is "error byte, expected name". Several bytes (-31, -24, -25) share
		// ERR_NOAD_IP, and an unlisted byte such as 5 gives OTHER_ERROR.
		String[] names = { "-29 ERR_INEXIST_PID", "-32 ERR_SERVERBUSY", "-28 ERR_INACTIVATED_PID",
				"-31 ERR_NOAD_IP", "-24 ERR_NOAD_IP", "-23 ERR_NOAD_LOWRANK", "-25 ERR_NOAD_IP", "-30 ERR_UNKNOWN",
				"-26 ERR_INCOMM", "-27 ERR_REQDATA", "5 OTHER_ERROR" };
		StringBuilder ads = new StringBuilder();
		for (String n : names) {
			// Blocks are written in the same ad-then-fs order in which the loop below makes its
			// requests.
			ads.append("endpoint=ad\nerror=" + n.split(" ")[0] + "\n\nendpoint=fs\nerror=" + n.split(" ")[0] + "\n\n");
		}
		StubServer server = serve(ads.toString());
		try {
			Context c = RuntimeEnvironment.getApplication();
			AdIds.setPublisherId(PID);
			for (String n : names) {
				ErrorCode ad = AdIds.loadAdItem(c, 5).errorCode;
				ErrorCode fs = AdIds.requestFSAd(c, (byte) 1).getError();
				assertEquals(n, ad.getCode() + " " + ad.getName());
				assertEquals(n, fs.getCode() + " " + fs.getName());
			}
		} finally {
			server.stop();
		}
	}

	static byte[] post(String path, byte[] body) throws Exception {
		// Posts raw request bytes to the given path and returns the whole reply body.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body);
		}
		return AdIds.readAll(c.getInputStream());
	}

	@Test
	public void requestEncodingAndRepliesCutInsideAFieldGiveErrIncomm() throws Exception {
		HashMap counts = new HashMap();
		counts.put(300, (short) 4);
		// Positional arguments: the logged record shows 6 as screenStyle, 11 as comboNumber, 7 as
		// served, and the counts map as counts=300:4.
		byte[] req = AdPacketCodec.encodeRequest((byte) 1, (byte) 7, (byte) 0, (byte) 0, (byte) 6, true,
				PID.getBytes(), new byte[16], null, null, (short) 1, (byte) 31, (byte) 2, null, true, 1.5, 2.5,
				(byte) 1, (short) 11, "ua", new HashMap(), counts);
		// The location block is two leading bytes and then two 8-byte doubles, 2 + 16 = 18 bytes,
		// starting at offset 73.
		ByteBuffer location = ByteBuffer.wrap(req, 73, 18); // after the pid, imsi, mac, android id, app key, ua
		assertEquals(76, location.get());
		assertEquals(16, location.get());
		assertEquals(1.5, location.getDouble(), 0); // latitude first
		assertEquals(2.5, location.getDouble(), 0);
		StubServer server = serve(ADS);
		try {
			byte[] ad = post("/ad", req);
			byte[] fs = post("/fs", req);
			assertTrue(server.records().contains("ad /ad pid=" + PID
					+ " locationStyle=1 screenStyle=6 counts=300:4 combo= comboNumber=11 served=7"));
			// only cuts right before an optional field decode (ad: impressions, clicks, auto-install,
			// packages, icon url, mime type; fs: clicks, html); any other cut is ERR_INCOMM
			for (byte[] reply : new byte[][] { ad, fs }) {
				// Counts the cut lengths that decode without error. Every other length from 2 to
				// length - 1 must give ERR_INCOMM.
				int whole = 0;
				for (int n = 2; n < reply.length; n++) {
					byte[] cut = Arrays.copyOf(reply, n);
					ErrorCode e = reply == ad ? AdPacketCodec.parseAdInfo(cut).errorCode : AdPacketCodec.parseFSAd(cut).getError();
					if (e == null) {
						whole++;
					} else {
						assertEquals("ERR_INCOMM", e.getName());
					}
				}
				assertEquals(reply == ad ? 6 : 2, whole);
			}
		} finally {
			server.stop();
		}
	}
}
