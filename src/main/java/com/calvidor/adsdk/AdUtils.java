/*
 * Static helpers that the ad pages and views call for link actions and background work. The link
 * handlers parse sms, mail, market and media urls into intents, and all of them launch through
 * start. Download, upload and bitmap loading go through AdIds.open and block, so callers run them
 * off the UI thread. Failed requests are kept as .tmp records by saveUnfinished. loadUnfinished
 * reads and deletes one record, and resend retries it, writing a fresh record with a raised try
 * count until MAX_TRIES is reached.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Helpers of the ad pages and views: intents for media, sms, market and mail links, downloads,
 * uploads, stats and the unfinished-request records.
 */
final class AdUtils {

	private static final String LOG_TAG = "Adwo SDK";

	/** An unfinished request is tried this many times at most. */
	private static final int MAX_TRIES = 5;

	/**
	 * Per-process sequence for record file names, so two records saved in the same millisecond
	 * still get different names.
	 */
	private static int recordCount;

	private AdUtils() {
	}

	/**
	 * Opens an audio or video url (or the url inside an adwo:// command) in a player.
	 */
	static void playMedia(Context c, String url) {
		String u = plainUrl(url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(u), AdSizes.getMimeType(u));
		start(c, i);
	}

	/**
	 * sms:NUMBER?body=TEXT, smsto:NUMBER or sms:NUMBER|TEXT -> the sms composer.
	 */
	static void sendSms(Context c, String url) {
		// Example: sms:123?body=hi%20there gives number 123 and the decoded body "hi there";
		// sms:123|hi gives the literal body "hi"; with neither ? nor | the whole rest is the
		// number.
		String rest = afterScheme(url);
		String number = rest;
		String body = null;
		int q = rest.indexOf('?');
		int bar = rest.indexOf('|');
		// A ? takes precedence over |, so in sms:1|a?body=b the number is 1|a.
		if (q >= 0) {
			number = rest.substring(0, q);
			body = param(rest.substring(q + 1), "body");
		} else if (bar >= 0) {
			number = rest.substring(0, bar);
			body = rest.substring(bar + 1);
		}
		// The number is always wrapped in smsto:, whether the input used sms: or smsto:.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		if (body != null) {
			i.putExtra("sms_body", body);
		}
		start(c, i);
	}

	/**
	 * market://details?id=PKG -> the app market.
	 */
	static void openMarket(Context c, String url) {
		// The url is passed on unchanged, so any uri the system can view is accepted here.
		start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * mailto:ADDRESS?subject=S&body=B -> the mail composer.
	 */
	static void sendMail(Context c, String url) {
		String rest = afterScheme(url);
		String address = rest;
		String subject = null;
		String body = null;
		int q = rest.indexOf('?');
		if (q >= 0) {
			address = rest.substring(0, q);
			subject = param(rest.substring(q + 1), "subject");
			body = param(rest.substring(q + 1), "body");
		}
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		// The address goes both into the mailto uri and into EXTRA_EMAIL.
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		if (subject != null) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			i.putExtra(Intent.EXTRA_TEXT, body);
		}
		start(c, i);
	}

	/**
	 * Downloads and installs the apk of url (or of the adwo:// command holding it) for the ad
	 * clickId. Blocks; run it off the UI thread.
	 */
	static void downloadApk(String url, Context c, boolean autoInstall, int clickId) {
		// A fresh AdItem carries the click id, the install flag and the context into its own
		// download-and-install routine.
		AdItem item = new AdItem();
		item.adId = clickId;
		item.autoInstall = autoInstall;
		item.context = c;
		item.downloadAndInstall(plainUrl(url), c);
	}

	/**
	 * Saves the image at url under adwo/ on external storage and tells the user. Returns the
	 * file path, null on failure. Blocks.
	 */
	static String downloadImage(String url, final Activity activity) {
		String u = plainUrl(url);
		String name = u.substring(u.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		if (name.length() == 0) {
			name = System.currentTimeMillis() + ".jpg";
		}
		String path = null;
		try {
			// get returns null on a non-200 answer, which leaves path null and reports failure
			// without an exception.
			byte[] data = get(u);
			if (data != null) {
				File dir = new File(Environment.getExternalStorageDirectory(), "adwo");
				dir.mkdirs();
				File file = new File(dir, name);
				// An existing file with the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
				path = file.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Image download failed: " + u, e);
		}
		// The toast is posted to the UI thread because this method runs on a worker thread.
		final String msg = path != null ? "Image saved: " + path : "Image download failed";
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return path;
	}

	/**
	 * Keeps one statistic of the ad pages (key -> value) in the "adwo_stat" preferences.
	 */
	static void saveStat(String key, String value, Context c) {
		// A null key or context is ignored silently; a null value is stored as given.
		if (key == null || c == null) {
			return;
		}
		SharedPreferences sp = c.getSharedPreferences("adwo_stat", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk when this returns.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * Animates a view that shows a new ad; mode 2 fade, 3..6 slide in from left, right, top,
	 * bottom, 7 grow, 8 unfold down, 9 unfold across, 10 rotate in, 11 zoom in, 12 rise and fade;
	 * any other mode fades.
	 */
	static void applyDisplayMode(View view, byte mode) {
		Animation a;
		// Translate values are fractions of the view's own size: -1 starts one full width (or
		// height) to the left or above, and 1 starts one full width to the right or below.
		int self = Animation.RELATIVE_TO_SELF;
		switch (mode) {
		case 3:
			a = new TranslateAnimation(self, -1f, self, 0f, self, 0f, self, 0f);
			break;
		case 4:
			a = new TranslateAnimation(self, 1f, self, 0f, self, 0f, self, 0f);
			break;
		case 5:
			a = new TranslateAnimation(self, 0f, self, 0f, self, -1f, self, 0f);
			break;
		case 6:
			a = new TranslateAnimation(self, 0f, self, 0f, self, 1f, self, 0f);
			break;
		case 7:
			a = new ScaleAnimation(0f, 1f, 0f, 1f, self, 0.5f, self, 0.5f);
			break;
		case 8:
			// Mode 8 scales only the height, from 0, with the pivot at the top edge, so the view
			// unfolds downward.
			a = new ScaleAnimation(1f, 1f, 0f, 1f, self, 0.5f, self, 0f);
			break;
		case 9:
			// Mode 9 scales only the width, from the center outward.
			a = new ScaleAnimation(0f, 1f, 1f, 1f, self, 0.5f, self, 0.5f);
			break;
		case 10:
			a = new RotateAnimation(-90f, 0f, self, 0.5f, self, 0.5f);
			break;
		case 11: {
			AnimationSet set = new AnimationSet(true);
			// Mode 11 starts at 150 percent size and fully transparent, then shrinks to normal
			// size while fading in; the set shares one interpolator.
			set.addAnimation(new ScaleAnimation(1.5f, 1f, 1.5f, 1f, self, 0.5f, self, 0.5f));
			set.addAnimation(new AlphaAnimation(0f, 1f));
			a = set;
			break;
		}
		case 12: {
			AnimationSet set = new AnimationSet(true);
			// Mode 12 starts half the view's height below its place.
			set.addAnimation(new TranslateAnimation(self, 0f, self, 0f, self, 0.5f, self, 0f));
			set.addAnimation(new AlphaAnimation(0f, 1f));
			a = set;
			break;
		}
		default:
			a = new AlphaAnimation(0f, 1f);
			break;
		}
		// Every mode, including the sets, runs for 500 ms.
		a.setDuration(500);
		view.startAnimation(a);
	}

	/**
	 * Whether the app "package" or "package|version" (name or code) is installed.
	 */
	static boolean checkPackage(Context c, String entry) {
		if (entry == null || entry.trim().length() == 0) {
			return false;
		}
		String pkg = entry.trim();
		String version = null;
		// A | at index 0 does not split the entry, so the whole trimmed entry is used as the
		// package name.
		int bar = pkg.indexOf('|');
		if (bar > 0) {
			version = pkg.substring(bar + 1).trim();
			pkg = pkg.substring(0, bar).trim();
		}
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
			if (version == null || version.length() == 0) {
				return true;
			}
			// Example: for "com.x|2" the app matches if its versionName is "2" in any case or its
			// versionCode is 2. A missing package throws NameNotFoundException and yields false.
			return version.equalsIgnoreCase(pi.versionName) || version.equals(String.valueOf(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	/**
	 * Reads an unfinished record (url,,,post,,,ltype,,,decheck,,,rps,,,counts) and deletes its
	 * file; a failed resend writes a new one. Null when unreadable or empty.
	 */
	static String loadUnfinished(Context c, String path) {
		// The file is deleted right after reading and before any resend, so each saved record is
		// taken up once.
		File file = new File(path);
		try {
			FileInputStream in = new FileInputStream(file);
			String text = new String(AdIds.readAll(in), "UTF-8").trim();
			file.delete();
			// Fields stay joined by ,,, as saveUnfinished wrote them; the caller splits them.
			return text.length() == 0 ? null : text;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends an unfinished request again (POST of rps when isPost, else GET; decheck: only a 200
	 * answer counts). counts is the number of tries so far; a failure is kept for the next start
	 * until MAX_TRIES. ltype (the kind of request) is kept with it. Blocks.
	 */
	static void resend(String url, Context c, boolean isPost, int ltype, boolean decheck, String rps, short counts) {
		String body = rps;
		try {
			// saveUnfinished stored the body URL-encoded, and decoding restores it. If decoding
			// fails, rps is used as stored.
			body = rps == null ? "" : URLDecoder.decode(rps, "UTF-8");
		} catch (Exception e) {
		}
		if (AdIds.send(url, isPost, body, decheck)) {
			return;
		}
		// counts is the number of tries so far. A record read with 3 that fails again is saved
		// with 4. One read with 4 would reach 5, which is not below MAX_TRIES, so it is dropped.
		if (counts + 1 < MAX_TRIES) {
			saveUnfinished(url, isPost, ltype, decheck, body, (short) (counts + 1));
		}
	}

	/**
	 * Writes an unfinished request as a .tmp record in AdConstants.CACHE_DIR.
	 */
	static void saveUnfinished(String url, boolean isPost, int ltype, boolean decheck, String rps, short counts) {
		try {
			File dir = new File(AdConstants.CACHE_DIR);
			dir.mkdirs();
			int n;
			synchronized (AdUtils.class) {
				n = ++recordCount;
			}
			File file = new File(dir, System.currentTimeMillis() + "_" + n + ".tmp");
			// The body is URL-encoded, which turns its commas into %2C, so it cannot contain the
			// ,,, separator.
			String record = url + ",,," + (isPost ? "1" : "0") + ",,," + ltype + ",,," + (decheck ? "1" : "0")
					+ ",,," + URLEncoder.encode(rps == null ? "" : rps, "UTF-8") + ",,," + counts;
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(record.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			// A failure here is only logged, and the request is lost.
			Log.w(LOG_TAG, "Could not keep unfinished request: " + e);
		}
	}

	/**
	 * The image at url, null on failure. Blocks.
	 */
	static Bitmap loadBitmap(String url) {
		try {
			byte[] data = get(url);
			// A non-200 answer or bytes that cannot be decoded yield null.
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Image load failed: " + url, e);
			return null;
		}
	}

	/**
	 * POSTs the photo file as multipart/form-data with the fields pid, sequence and mode; returns
	 * the reply (the uploaded file's url), null on failure. Blocks.
	 */
	static String uploadPhoto(String filename, String url, String sequence, String pid, int mode) {
		if (filename == null || url == null) {
			return null;
		}
		String boundary = "----adwo" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			File file = new File(filename);
			FileInputStream in = new FileInputStream(file);
			byte[] data = AdIds.readAll(in);
			// The whole body is built in memory first, so its exact length is known for
			// fixed-length streaming.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, boundary, "pid", pid);
			field(body, boundary, "sequence", sequence);
			field(body, boundary, "mode", String.valueOf(mode));
			// The file part comes last and is always labeled image/jpeg, whatever the file holds.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			byte[] bytes = body.toByteArray();

			conn = AdIds.open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Fixed-length mode sends a Content-Length header and streams the bytes without
			// buffering them in the connection.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream os = conn.getOutputStream();
			os.write(bytes);
			os.close();
			if (conn.getResponseCode() != 200) {
				return null;
			}
			// The reply text is trimmed; a non-200 code gives null instead.
			return new String(AdIds.readAll(conn.getInputStream()), "UTF-8").trim();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Photo upload failed: " + e);
			return null;
		} finally {
			// disconnect runs on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The WebView user agent of this device.
	 */
	static String getUserAgent(Context c) {
		String ua = null;
		try {
			// getDefaultUserAgent does not exist on older platforms, hence the catch of Throwable.
			// The fallbacks are the http.agent system property and then a string built from the
			// release and model.
			ua = WebSettings.getDefaultUserAgent(c);
		} catch (Throwable e) {
		}
		if (ua == null || ua.length() == 0) {
			ua = System.getProperty("http.agent");
		}
		if (ua == null || ua.length() == 0) {
			ua = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		}
		return ua;
	}

	static void track(String url) {
		AdIds.ping(url);
	}

	/**
	 * Writes one text field part; a null value becomes an empty field.
	 */
	private static void field(ByteArrayOutputStream out, String boundary, String name, String value) throws java.io.IOException {
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Reads the whole body of a 200 answer. Any other status gives null, and the connection is
	 * closed either way.
	 */
	private static byte[] get(String url) throws java.io.IOException {
		HttpURLConnection conn = AdIds.open(url);
		try {
			if (conn.getResponseCode() != 200) {
				return null;
			}
			return AdIds.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * NEW_TASK lets a non-activity context start the activity. The method returns false when no
	 * app handles the intent, and the callers here ignore that result.
	 */
	private static boolean start(Context c, Intent i) {
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "Could not intent to " + i.getData(), e);
			return false;
		}
	}

	/** The http(s) url itself, or the one inside an adwo:// command. */
	private static String plainUrl(String url) {
		// Null becomes an empty string, so callers get a string without a null check.
		if (url == null) {
			return "";
		}
		int i = url.indexOf("http://");
		int j = url.indexOf("https://");
		if (j >= 0 && (i < 0 || j < i)) {
			i = j;
		}
		return i > 0 ? url.substring(i) : url;
	}

	/** "scheme:rest" or "scheme://rest" -> rest. */
	private static String afterScheme(String url) {
		String rest = url.substring(url.indexOf(':') + 1);
		return rest.startsWith("//") ? rest.substring(2) : rest;
	}

	private static String param(String query, String name) {
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			// Names match case-insensitively and the first match wins; a pair with no = or with an
			// empty name is skipped.
			if (eq > 0 && pairs[i].substring(0, eq).equalsIgnoreCase(name)) {
				try {
					return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
				} catch (Exception e) {
					// A value that fails to decode, such as one with a stray %, is returned raw.
					return pairs[i].substring(eq + 1);
				}
			}
		}
		return null;
	}
}
