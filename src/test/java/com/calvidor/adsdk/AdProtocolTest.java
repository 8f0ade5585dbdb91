/*
 * Checks AdProtocol's binary request encoding and its reply parsing against byte arrays assembled
 * by hand with Out. buildRequest's output is compared with a body built field by field, plus the
 * two-byte length in front of it. parseResponse gets whole, reordered, zero-length, truncated and
 * one-byte replies. Robolectric is used so that ShadowLog can capture the messages logged on
 * failure.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdProtocolTest {

	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Each int is written as its low eight bits only, so -95 lands as the single byte 0xA1.
		 */
		Out bytes(int... b) throws IOException {
			for (int x : b) write(x);
			return this;
		}

		/**
		 * The length counts UTF-8 bytes, not characters: "广告 text" is 11 (two three-byte
		 * characters, a space, four letters). true gives a one-byte length, false a two-byte one
		 * with the high byte first.
		 */
		Out str(String s, boolean oneByteLength) throws IOException {
			byte[] d = s.getBytes(StandardCharsets.UTF_8);
			if (oneByteLength) write(d.length); else writeShort(d.length);
			write(d);
			return this;
		}

		byte[] done() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static final byte[] PID = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void requestCarriesLengthTagsLocationAndSizes() throws IOException {
		byte[] got = AdProtocol.buildRequest((byte) 1, (byte) 2, (byte) 3, (byte) 7, (byte) 9, true, PID, (byte) 3,
				(short) 0x0102, new byte[] {'k'}, "320x480".getBytes(), "46000".getBytes(), (short) 2, (short) 99,
				(short) 5, (byte) 6, (byte) 1, new byte[] {1, 2}, new byte[] {3}, true, 116.5, -39.25, (byte) 4,
				(short) 2, new Integer[] {320, 0x01020304, 777}, (short) 0x0A0B);
		Out o = new Out();
		o.bytes(4, 1, 2, 3, 7, 9, 0).write(PID);
		o.bytes(3, 1, 2, 0x49, 1, 'k', 0, 0, 0, 0).bytes(0x4d).str("320x480", true).bytes(0x42).str("46000", true);
		// The 16 after the tag is the byte count of the two doubles that follow, 8 each; without
		// location the same tag is followed by 0.
		o.bytes(0, 5, 6, 1, 0x4e, 2, 1, 2, 0x50, 1, 3, 0x4c, 16);
		o.writeDouble(116.5);
		o.writeDouble(-39.25);
		// After the short 2 come two four-byte big-endian ints: 320 as 0, 0, 1, 0x40 and
		// 0x01020304 as 1, 2, 3, 4. 777 never appears, so that short, not the array length, bounds
		// what is written.
		o.bytes(0, 2, 0, 0, 1, 0x40, 1, 2, 3, 4, 0x0A, 0x0B);
		byte[] body = o.done();
		// The first two bytes hold the body length, high byte first; masking with 0xff stops a
		// byte of 0x80 or more from turning negative.
		assertEquals(body.length, got.length - 2);
		assertEquals(body.length, (got[0] & 0xff) << 8 | (got[1] & 0xff));
		assertArrayEquals(body, Arrays.copyOfRange(got, 2, got.length));

		// no location, null fields, testing flag, and a request type other than 0 or 3
		got = AdProtocol.buildRequest((byte) 1, (byte) 2, (byte) 3, (byte) 7, (byte) 9, false, PID, (byte) 5,
				(short) 1, null, null, null, (short) 0, (short) 0, (short) 0x0203, (byte) -1, (byte) 2, null, null,
				false, 1.0, 2.0, (byte) 0, (short) 0, new Integer[0], (short) 0);
		o = new Out();
		o.bytes(0, 1, 2, 3, 7, 9, 1).write(PID);
		// Null byte arrays still write their tag, followed by a zero length, as in 0x49, 0 and
		// 0x4d, 0.
		o.bytes(0, 0, 1, 0x49, 0, 0, 0, 0, 0, 0x4d, 0, 0x42, 0, 2, 3, 0xff, 2, 0x4e, 0, 0x50, 0, 0x4c, 0, 0, 0, 0, 0);
		assertArrayEquals(o.done(), Arrays.copyOfRange(got, 2, got.length));
		assertEquals(got.length - 2, got[1]);
	}

	/** A whole text-ad reply: id, 3 skipped bytes, text, kind, then marker-led subtitle, image, click, caption. */
	static byte[] reply(String sub, int imageMark) throws IOException {
		// The id bytes 0x80, 0, 1, 2 have the top bit set, so the parser must produce the negative
		// int 0x80000102. The text has a two-byte length, the subtitle a one-byte one.
		Out o = new Out();
		o.bytes(0x80, 0, 1, 2, 9, 9, 9).str("广告 text", false).bytes(12, -95).str(sub, true);
		o.bytes(imageMark).str("http://i/img.png", false).bytes(-93).str("http://c/clk?p0=1", false);
		return o.bytes(-92).str("Cap", false).done();
	}

	@Test
	public void responseFieldsOptionalMarkersAndZeroLengths() throws IOException {
		// 200 characters: the one-byte length is 200, above 127, so it must be read unsigned to
		// get the whole subtitle back.
		String longSub = new String(new char[200]).replace('\0', 's');
		AdItem ad = AdProtocol.parseResponse(reply(longSub, -94));
		assertEquals(0x80000102, ad.adId);
		assertEquals("广告 text", ad.text);
		assertEquals(12, ad.actionType);
		assertEquals(longSub, ad.subtitle);
		assertEquals("http://i/img.png", ad.imageUrl);
		assertEquals("http://c/clk?p0=1", ad.clickUrl);
		assertEquals("Cap", ad.caption);

		// a marker that does not match skips its field; the next one is read at once
		Out o = new Out();
		// Id 5, three skipped bytes, an empty text, kind 3, then a 0 in the subtitle marker's
		// place and another in the image's. Each mismatch uses up one byte, so -93 is read as the
		// click marker. After it, 0 gives no caption and the 7s stay unread.
		o.bytes(0, 0, 0, 5, 0, 0, 0, 0, 0, 3, 0, 0, -93).str("http://c", false).bytes(0, 7, 7, 7);
		ad = AdProtocol.parseResponse(o.done());
		assertEquals(5, ad.adId);
		assertEquals("", ad.text);
		assertEquals(3, ad.actionType);
		assertNull(ad.subtitle);
		assertNull(ad.imageUrl);
		assertEquals("http://c", ad.clickUrl);
		assertNull(ad.caption);

		// zero lengths leave the fields unset and the following fields in place
		o = new Out();
		o.bytes(0, 0, 0, 6, 0, 0, 0, 0, 1, 'T', 1, -95, 0, -94, 0, 0, -93, 0, 0, -92).str("C", false);
		ad = AdProtocol.parseResponse(o.done());
		assertNull(ad.subtitle);
		assertNull(ad.imageUrl);
		assertNull(ad.clickUrl);
		assertEquals("C", ad.caption);
	}

	@Test
	public void oneByteErrorsShortAndTruncatedRepliesGiveNoAd() throws IOException {
		String[][] errors = { {"e3", "Zentra_Pid inexist"}, {"e0", "Server busy"}, {"e4", "Zentra_Pid inactive"},
				{"e1", "No ad available: -31"}, {"e7", "No ad available: -25"}, {"e8", "No ad available: -24"},
				{"e9", "No ad available: -23"}, {"e2", "Unknown Error"}, {"e6", "Error in receiving data"},
				{"e5", "Error in request data"}, {"01", "Unknown Error 1"} };
		for (String[] e : errors) {
			ShadowLog.clear();
			assertNull(AdProtocol.parseResponse(new byte[] {(byte) Integer.parseInt(e[0], 16)}));
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Zentra SDK");
			assertEquals(e[0], e[1], logs.get(logs.size() - 1).msg);
		}
		byte[] full = reply("sub", -94);
		// Every prefix, down to the empty array, must give null rather than an exception or a
		// partly filled ad.
		for (int n = 0; n < full.length; n++) {
			assertNull("first " + n + " bytes", AdProtocol.parseResponse(Arrays.copyOf(full, n)));
		}
		// a text length with its high bit set
		assertNull(AdProtocol.parseResponse(new byte[] {0, 0, 0, 1, 0, 0, 0, (byte) 0x80, 0, 'x'}));
	}
}
