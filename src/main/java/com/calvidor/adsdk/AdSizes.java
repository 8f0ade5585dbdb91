/*
 * Shared constants and mutable statics for the ad code: banner size tables indexed by image id
 * minus five, connection timeouts, proxy host bytes, last-seen ad state and a protocol suffix. It
 * also has a helper that maps a media url's extension to a mime type. The fields are plain statics
 * with no locking, so each reader sees whatever value was last stored.
 */
package com.calvidor.adsdk;

/**
 * Banner sizes, network timeouts, carrier proxy hosts and a few values the requests carry.
 */
final class AdSizes {

	/**
	 * Banner width and height in dp for the image ids 5 to 9 (index = id - 5).
	 */
	static final int[] widths = { 320, 468, 480, 728, 960 };

	/**
	 * Parallel to widths: image id 7 gives index 2, which is a 480 by 75 banner.
	 */
	static final int[] heights = { 50, 60, 75, 90, 150 };

	/**
	 * Read timeout of the ad requests and click connections, in ms.
	 */
	static int timeout = 20000;

	/**
	 * The text banner's name of the same timeout.
	 */
	static final int TIMEOUT = 20000;

	/**
	 * Connect timeout in ms, half the read timeout.
	 */
	static int connectTimeout = 10000;

	/**
	 * Carrier WAP proxy hosts (port 80); set from the manifest meta-data Adwo_Proxy1 and
	 * Adwo_Proxy2 by AdIds.loadSettings.
	 */
	static byte[] PROXY_HOST_1 = "proxy1.adwo.invalid".getBytes();

	static byte[] PROXY_HOST_2 = "proxy2.adwo.invalid".getBytes();

	/**
	 * Id of the last ad whose tracked app was found installed.
	 */
	static int lastAdId = -1;

	/**
	 * Last url opened in the in-app browser.
	 */
	static String lastUrl;

	/**
	 * Last two bytes of every AdPacketCodec request (protocol revision).
	 */
	static short requestSuffix = 1;

	private AdSizes() {
	}

	/**
	 * Mime type of a media url, from its extension; null when unknown.
	 */
	static String getMimeType(String url) {
		if (url == null) {
			return null;
		}
		String u = url.toLowerCase();
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		if (u.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (u.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (u.endsWith(".mp4")) {
			return "video/mp4";
		} else if (u.endsWith(".3gp")) {
			return "video/3gpp";
		} else if (u.endsWith(".mpeg") || u.endsWith(".mpg")) {
			return "video/mpeg";
		}
		return null;
	}
}
