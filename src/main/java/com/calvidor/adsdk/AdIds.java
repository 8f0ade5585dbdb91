/*
 * Holds the SDK's process-wide static state and makes its requests to the ad server.
 * initDeviceInfo fills the display, package, device, operator and network fields. loadSettings
 * rereads the server and proxy meta-data before each request. loadAdItem and requestFSAd go
 * through requestPacket, which sends the display and click counts and subtracts them only after a
 * non-empty answer. fetchAd builds its own request for text ads. Every HTTP call goes through
 * open, which routes through a carrier proxy when connectionMode says so. ping sends tracking
 * requests off the UI thread and records failures for CacheCleanupTask.
 */
package com.calvidor.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's global state (publisher, device, counters) and its requests to the ad server.
 * The server address and the carrier proxies are settings: the host's manifest meta-data
 * Adwo_Server, Adwo_Proxy1 and Adwo_Proxy2.
 */
final class AdIds {

	private static final String LOG_TAG = "Adwo SDK";

	/**
	 * Used whenever the Adwo_Server meta-data is absent; loadSettings falls back to it on every
	 * request.
	 */
	private static final String DEFAULT_SERVER = "http://ads.adwo.invalid";

	/** Connection modes: direct, or through a carrier WAP proxy (PROXY_HOST_1 for A and B, PROXY_HOST_2 for C). */
	static final int DIRECT = 0;
	static final int PROXY_A = 1;
	static final int PROXY_B = 2;
	static final int PROXY_C = 3;

	/**
	 * Both version bytes go into each requestPacket body.
	 */
	private static final byte PROTOCOL_VERSION = 1;
	private static final byte SDK_VERSION = 31;
	/**
	 * Window of isRateLimited in milliseconds.
	 */
	private static final long RATE_LIMIT_MS = 5000;

	/** The 32-character publisher id, UTF-8. */
	static byte[] publisherId;

	/** Device id sent with the download reports. */
	static byte[] ownerId = new byte[0];

	/** Aggregation channel; AdwoAdView.setAggChannelId sets it. */
	static int aggChannelId = 7;

	/**
	 * Sent negated in every request body.
	 */
	static boolean testing;
	/**
	 * Lets initDeviceInfo read the network type without checking ACCESS_NETWORK_STATE.
	 */
	static boolean networkStateEnabled;
	static boolean locationEnabled;
	/**
	 * Set by refreshLocation; without it requests mark the coordinates as absent.
	 */
	static boolean locationFetched;

	static AdwoKey adwoKey;

	/**
	 * Zero until initDeviceInfo reads them; resolveImageId then treats the density as 1.
	 */
	static int displayWidth;
	static int displayHeight;
	static float displayDensity;

	/** Display counts per ad id, sent with the next request. */
	static final HashMap<Integer, Short> adCounts = new HashMap<Integer, Short>();

	/** Click counts per ad id, sent with the next request. */
	static final HashMap<Integer, Short> clickCounts = new HashMap<Integer, Short>();

	/**
	 * Filled once, lazily; open sends it as the User-Agent header and shortUserAgent cuts it for
	 * the packet.
	 */
	static String userAgent;

	/** Ids of the text ads that were clicked. */
	static final List clickedAdIds = Collections.synchronizedList(new ArrayList());

	/**
	 * initDeviceInfo derives it from the APN of a mobile network and resets it to DIRECT on every
	 * other network; open reads it for each connection.
	 */
	static int connectionMode = DIRECT;

	/** Scripts injected in full-screen pages; built once, cleared by initDeviceInfo. */
	static String showClickParamsScript;
	static String sdkAttributesScript;

	static String uid = "";
	static String cid = "";
	static String systemVersion = Build.VERSION.RELEASE;
	static byte[] deviceModel = new byte[0];
	/** 0 unknown, 1 wifi, 2 mobile. */
	static int netType;
	/**
	 * Split from the network operator code by initDeviceInfo; carrier() maps them to a code.
	 */
	static String mcc = "";
	static String mnc = "";
	static double latitude;
	static double longitude;

	/** Set once the first initDeviceInfo (the SDK's start) has started CacheCleanupTask. */
	static boolean cacheCleanupStarted;

	/**
	 * Rewritten by loadSettings before each request, without trailing slashes.
	 */
	static String server = DEFAULT_SERVER;
	private static long lastRequestAt;
	/**
	 * Incremented under the class lock by nextSequence.
	 */
	private static short sequence;
	/**
	 * MD5 digests, 16 bytes each, or null when the source value was not available.
	 */
	private static byte[] imsiHash;
	private static byte[] androidIdHash;
	private static byte[] appKeyHash;
	private static short appVersionCode;
	private static float locationAccuracy;

	private AdIds() {
	}

	static void setPublisherId(String pid) {
		// null clears both fields; cid then becomes the empty string.
		publisherId = pid == null ? null : bytes(pid);
		cid = pid == null ? "" : pid;
	}

	static void setTesting(boolean test) {
		testing = test;
	}

	/**
	 * The publisher id from the manifest meta-data Adwo_PID, or null.
	 */
	static String readPublisherId(Context c) {
		Bundle md = metaData(c);
		// Also reloads the server and proxy settings as a side effect.
		loadSettings(md);
		return setting(md, "Adwo_PID", null);
	}

	static void log(String msg) {
		Log.w(LOG_TAG, msg);
	}

	/**
	 * True when the last request started less than 5 s ago; otherwise records now.
	 */
	static synchronized boolean isRateLimited() {
		long now = System.currentTimeMillis();
		// The window counts from the last allowed request, not the last attempt: with
		// lastRequestAt 10000, a call at 13000 is limited and leaves it at 10000. A clock set back
		// (now < lastRequestAt) is never limited and resets the window.
		if (lastRequestAt != 0 && now - lastRequestAt < RATE_LIMIT_MS && now >= lastRequestAt) {
			return true;
		}
		lastRequestAt = now;
		return false;
	}

	/**
	 * A text ad click is done: the clicked view loses its pressed state.
	 */
	static void notifyClick(Object view) {
		// Anything that is not a View is ignored; the reset runs on the view's own thread through
		// post.
		if (view instanceof View) {
			final View v = (View) view;
			v.post(new Runnable() {
				public void run() {
					v.setPressed(false);
					v.invalidate();
				}
			});
		}
	}

	static String getUserAgent(Context c) {
		return AdUtils.getUserAgent(c);
	}

	/**
	 * The banner image id 5..9 whose size (dp, scaled by the density) fits the screen best.
	 */
	static byte resolveImageId(int width, int height) {
		return resolveImageId(width, height, true);
	}

	/**
	 * scaled false: the sizes are taken as pixels (text banner).
	 */
	static byte resolveImageId(int width, int height, boolean scaled) {
		// Without scaling, or before initDeviceInfo has read a density, each size is taken as
		// pixels.
		float d = scaled && displayDensity > 0 ? displayDensity : 1f;
		byte best = 5;
		int bestArea = -1;
		for (int i = 0; i < AdSizes.widths.length; i++) {
			int w = (int) (AdSizes.widths[i] * d);
			int h = (int) (AdSizes.heights[i] * d);
			// fits the width, and takes at most a quarter of the height
			if (w <= width && h * 4 <= height && w * h > bestArea) {
				bestArea = w * h;
				best = (byte) (i + 5);
			}
		}
		return best;
	}

	/**
	 * Fills the device fields the requests and the page scripts use.
	 */
	static void initDeviceInfo(Context c) {
		loadSettings(metaData(c));
		// Each lookup has its own try, so one failing query (a missing service or a
		// SecurityException) leaves only its own fields at their previous values.
		try {
			// Display metrics are read once; later calls keep the first values.
			if (displayWidth == 0 || displayHeight == 0) {
				DisplayMetrics m = c.getResources().getDisplayMetrics();
				displayWidth = m.widthPixels;
				displayHeight = m.heightPixels;
				displayDensity = m.density;
			}
		} catch (Throwable e) {
		}
		systemVersion = Build.VERSION.RELEASE;
		deviceModel = bytes(Build.MODEL == null ? "" : Build.MODEL);
		if (userAgent == null) {
			userAgent = getUserAgent(c);
		}
		try {
			String pkg = c.getPackageName();
			appKeyHash = md5(pkg);
			appVersionCode = (short) c.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (Throwable e) {
		}
		try {
			String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			// uid, the hash and ownerId change only for a non-empty id, so an earlier value
			// survives a missing one.
			if (androidId != null && androidId.length() > 0) {
				uid = androidId;
				androidIdHash = md5(androidId);
				ownerId = bytes(androidId);
			}
		} catch (Throwable e) {
		}
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String op = tm.getNetworkOperator();
				// The first three characters become mcc and the rest mnc: "12345" gives "123" and
				// "45"; shorter codes leave both unchanged.
				if (op != null && op.length() >= 5) {
					mcc = op.substring(0, 3);
					mnc = op.substring(3);
				}
				if (granted(c, Manifest.permission.READ_PHONE_STATE)) {
					String imsi = tm.getSubscriberId();
					if (imsi != null && imsi.length() > 0) {
						imsiHash = md5(imsi);
					}
				}
			}
		} catch (Throwable e) {
		}
		try {
			if (networkStateEnabled || granted(c, Manifest.permission.ACCESS_NETWORK_STATE)) {
				ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
				// Reset before inspection, so losing a mobile connection reverts to a direct
				// connection; without the permission and flag both keep their old values.
				netType = 0;
				connectionMode = DIRECT;
				if (ni != null) {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						netType = 1;
					} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
						netType = 2;
						connectionMode = modeForApn(ni.getExtraInfo());
					}
				}
			}
		} catch (Throwable e) {
		}
		// Cleared so the full-screen scripts are rebuilt with the new device values.
		showClickParamsScript = null;
		sdkAttributesScript = null;
		// Only the first call per process starts the cache cleanup.
		if (!cacheCleanupStarted) {
			cacheCleanupStarted = true;
			new Thread(new CacheCleanupTask(c)).start();
		}
	}

	/**
	 * Last known location, when a location permission is granted. Runs off the UI thread.
	 */
	static void refreshLocation(Context c) {
		if (!granted(c, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return;
		}
		try {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return;
			}
			// Takes the newest last-known fix across the enabled providers; no new fix is
			// requested, so the values can be old. On failure the previous coordinates stay.
			Location best = null;
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			if (best != null) {
				latitude = best.getLatitude();
				longitude = best.getLongitude();
				locationAccuracy = best.getAccuracy();
				locationFetched = true;
			}
		} catch (Throwable e) {
			Log.w(LOG_TAG, "location: " + e);
		}
	}

	/**
	 * Banner ad: POST <server>/ad. Null when there is no answer.
	 */
	static AdItem loadAdItem(Context c, int imgid) {
		// The image id travels as the request's screen style byte.
		byte[] reply = requestPacket(c, "/ad", (byte) imgid);
		if (reply == null) {
			return null;
		}
		AdItem item = AdPacketCodec.parseAdInfo(reply);
		if (item != null) {
			// The context lets later clicks on the item start activities.
			item.context = c;
		}
		return item;
	}

	/**
	 * Full-screen ad: POST <server>/fs. Null when there is no answer.
	 */
	static FSAd requestFSAd(Context c, byte adSlot) {
		byte[] reply = requestPacket(c, "/fs", adSlot);
		return reply == null ? null : FSAd.createAdMeta(reply);
	}

	/**
	 * Text ad (requestType 0 banner, 3 overlay): POST <server>/text. Null when there is no ad.
	 */
	static AdItem fetchAd(Context c, int sizeCode, byte requestType) {
		loadSettings(metaData(c));
		Integer[] sizes;
		// Codes 5 to 9 pick the matching AdSizes entry (code 7 uses index 2); any other code sends
		// 320 x 50.
		if (sizeCode >= 5 && sizeCode <= 9) {
			sizes = new Integer[] { AdSizes.widths[sizeCode - 5], AdSizes.heights[sizeCode - 5] };
		} else {
			sizes = new Integer[] { 320, 50 };
		}
		// The date field is whole days since the epoch truncated to a short, and the sequence is
		// cut to its low byte. Unlike requestPacket, no display or click counts are sent or
		// cleared here.
		byte[] body = AdProtocol.buildRequest((byte) 1, (byte) 2, (byte) 2, (byte) aggChannelId, (byte) 0,
				!testing, pidField(), requestType, (short) 1, null,
				bytes(displayWidth + "x" + displayHeight), bytes(mcc + mnc), language(),
				(short) (System.currentTimeMillis() / 86400000L), (short) sizeCode, (byte) nextSequence(),
				(byte) netType, imsiHash, androidIdHash, locationFetched, longitude, latitude, (byte) 0,
				(short) sizes.length, sizes, (short) locationAccuracy);
		byte[] reply = post(server + "/text", body);
		if (reply == null || reply.length == 0) {
			return null;
		}
		AdItem item = AdProtocol.parseResponse(reply);
		if (item != null) {
			item.context = c;
		}
		return item;
	}

	/**
	 * The tracking GET. On the UI thread it runs on a new thread. A failed ping is kept as an
	 * unfinished record (AdUtils.saveUnfinished) and resent by CacheCleanupTask.
	 */
	static void ping(final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		// Keeps network access off the main thread; on any other thread the request is made in
		// place.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread() {
				public void run() {
					pingNow(url);
				}
			}.start();
		} else {
			pingNow(url);
		}
	}

	private static void pingNow(String url) {
		if (!send(url, false, null, false)) {
			// Recorded as a GET so CacheCleanupTask can resend it.
			AdUtils.saveUnfinished(url, false, 0, false, "", (short) 1);
		}
	}

	/**
	 * One GET (or POST of body) to url; strict: only 200 counts as done.
	 */
	static boolean send(String url, boolean isPost, String body, boolean strict) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (isPost) {
				byte[] data = bytes(body == null ? "" : body);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
			}
			int code = conn.getResponseCode();
			try {
				// The body is read and discarded; a failure while reading it does not change the
				// result.
				readAll(conn.getInputStream());
			} catch (Exception e) {
			}
			// Without strict, 2xx and 3xx both count as delivered: a 302 is true here but false
			// with strict.
			return strict ? code == 200 : code >= 200 && code < 400;
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not reach " + url + ": " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * An AdPacketCodec request to <server>path; the counts go with it and are cleared once sent.
	 */
	private static byte[] requestPacket(Context c, String path, byte screenStyle) {
		loadSettings(metaData(c));
		if (userAgent == null) {
			userAgent = getUserAgent(c);
		}
		// Snapshots are taken under each map's lock so the network call runs without holding it.
		HashMap<Integer, Short> displays = copyCounts(adCounts);
		HashMap<Integer, Short> shows = new HashMap<Integer, Short>(displays);
		HashMap<Integer, Integer> bannerDisplays = new HashMap<Integer, Integer>();
		synchronized (AdConstants.DISPLAY_COUNTS) {
			bannerDisplays.putAll(AdConstants.DISPLAY_COUNTS);
		}
		for (Iterator it = bannerDisplays.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Short old = shows.get(e.getKey());
			// Banner display counts are added to the generic ones and capped: adCounts {7:3} and
			// DISPLAY_COUNTS {7:2, 9:40000} send shows {7:5, 9:32767}.
			int n = ((Integer) e.getValue()).intValue() + (old == null ? 0 : old.shortValue());
			shows.put((Integer) e.getKey(), (short) Math.min(n, Short.MAX_VALUE));
		}
		HashMap<Integer, Short> clicks = copyCounts(clickCounts);
		byte[] body = AdPacketCodec.encodeRequest(PROTOCOL_VERSION, (byte) aggChannelId, carrier(), (byte) 0,
				screenStyle, !testing, pidField(), imsiHash, null, androidIdHash, appVersionCode, SDK_VERSION,
				(byte) language(), appKeyHash, locationFetched, latitude, longitude,
				locationFetched ? (byte) 1 : (byte) 0, nextSequence(), shortUserAgent(), clicks, shows);
		byte[] reply = post(server + path, body);
		if (reply == null || reply.length == 0) {
			return null;
		}
		// Counts are removed only after a non-empty answer, so a failed request sends them again
		// next time. The full snapshot is subtracted, so in the example above all 40000 displays
		// of ad 9 are cleared although only 32767 were sent.
		subtract(adCounts, displays);
		subtract(AdConstants.DISPLAY_COUNTS, bannerDisplays);
		subtract(clickCounts, clicks);
		return reply;
	}

	private static HashMap<Integer, Short> copyCounts(HashMap<Integer, Short> src) {
		synchronized (src) {
			return new HashMap<Integer, Short>(src);
		}
	}

	/**
	 * Takes the sent counts off map; counts added meanwhile stay.
	 */
	private static void subtract(HashMap map, HashMap sent) {
		synchronized (map) {
			for (Iterator it = sent.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Object cur = map.get(e.getKey());
				if (cur == null) {
					continue;
				}
				int left = ((Number) cur).intValue() - ((Number) e.getValue()).intValue();
				if (left <= 0) {
					map.remove(e.getKey());
				} else if (cur instanceof Short) {
					map.put(e.getKey(), Short.valueOf((short) left));
				} else {
					map.put(e.getKey(), Integer.valueOf(left));
				}
			}
		}
	}

	private static byte[] post(String url, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length mode sends a Content-Length header instead of buffering the body.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Anything but 200, including redirects, counts as no answer.
			if (conn.getResponseCode() != 200) {
				Log.e(LOG_TAG, "Server answered " + conn.getResponseCode());
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			Log.e(LOG_TAG, "No connection to the ad server: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A connection honouring connectionMode, with the SDK timeouts and user agent.
	 */
	static HttpURLConnection open(String url) throws java.io.IOException {
		URL u = new URL(url);
		HttpURLConnection conn;
		if (connectionMode == PROXY_A || connectionMode == PROXY_B || connectionMode == PROXY_C) {
			byte[] host = connectionMode == PROXY_C ? AdSizes.PROXY_HOST_2 : AdSizes.PROXY_HOST_1;
			// The proxy name is left unresolved, so its lookup happens when the connection is
			// made; the port is always 80.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(new String(host, "UTF-8"), 80));
			conn = (HttpURLConnection) u.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) u.openConnection();
		}
		conn.setConnectTimeout(AdSizes.connectTimeout);
		conn.setReadTimeout(AdSizes.timeout);
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * Reads to the end in 4 KB chunks and closes the stream even when reading fails.
	 */
	static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}

	private static Bundle metaData(Context c) {
		try {
			// null when the lookup fails or the app has no meta-data; setting accepts a null
			// bundle.
			return c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (Throwable e) {
			return null;
		}
	}

	private static String setting(Bundle md, String key, String def) {
		Object v = md == null ? null : md.get(key);
		// toString lets non-string meta-data values work too; the value is trimmed.
		return v == null ? def : v.toString().trim();
	}

	private static void loadSettings(Bundle md) {
		String s = setting(md, "Adwo_Server", DEFAULT_SERVER);
		// Every trailing slash is removed, so server + "/ad" never contains a double slash.
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		server = s;
		String p1 = setting(md, "Adwo_Proxy1", null);
		// An empty or absent proxy setting keeps the previous host in AdSizes.
		if (p1 != null && p1.length() > 0) {
			AdSizes.PROXY_HOST_1 = bytes(p1);
		}
		String p2 = setting(md, "Adwo_Proxy2", null);
		if (p2 != null && p2.length() > 0) {
			AdSizes.PROXY_HOST_2 = bytes(p2);
		}
	}

	private static int modeForApn(String apn) {
		if (apn == null) {
			return DIRECT;
		}
		// Case-insensitive prefix match: "CMWAP" and "cmwap.example" both give PROXY_A; a null or
		// unknown APN is direct.
		apn = apn.toLowerCase();
		if (apn.startsWith("cmwap")) {
			return PROXY_A;
		} else if (apn.startsWith("uniwap") || apn.startsWith("3gwap")) {
			return PROXY_B;
		} else if (apn.startsWith("ctwap")) {
			return PROXY_C;
		}
		return DIRECT;
	}

	private static boolean granted(Context c, String permission) {
		try {
			return c.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Throwable e) {
			return false;
		}
	}

	/** 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other. */
	private static byte carrier() {
		// Any mcc other than "460" gives 0; an mnc outside the three groups below also gives 0.
		if (!"460".equals(mcc)) {
			return 0;
		}
		if ("00".equals(mnc) || "02".equals(mnc) || "04".equals(mnc) || "07".equals(mnc) || "08".equals(mnc)) {
			return 1;
		} else if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) {
			return 2;
		} else if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
			return 3;
		}
		return 0;
	}

	/** 1 Chinese, 2 English, 0 other. */
	private static short language() {
		String l = Locale.getDefault().getLanguage();
		if ("zh".equals(l)) {
			return 1;
		} else if ("en".equals(l)) {
			return 2;
		}
		return 0;
	}

	private static synchronized short nextSequence() {
		// The first call returns 1; after 32767 the counter wraps to -32768.
		return ++sequence;
	}

	/** The publisher id field of the requests (32 bytes when the id is valid; the server checks it). */
	private static byte[] pidField() {
		// An unset id is sent as an empty field.
		return publisherId == null ? new byte[0] : publisherId;
	}

	/** The request holds at most 255 bytes of user agent. */
	private static String shortUserAgent() {
		String ua = userAgent;
		// Drops one character at a time until the UTF-8 form is at most 255 bytes, so multi-byte
		// characters count by their bytes; null stays null.
		while (ua != null && bytes(ua).length > 255) {
			ua = ua.substring(0, ua.length() - 1);
		}
		return ua;
	}

	private static byte[] md5(String s) {
		try {
			// A 16-byte digest of the UTF-8 bytes, or null if MD5 is unavailable.
			return MessageDigest.getInstance("MD5").digest(bytes(s));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			return s.getBytes();
		}
	}
}
