/*
 * Static settings shared across the SDK: the folder of the unfinished request records, their cap,
 * the photo upload mode and the banner display counts. Nothing here is instantiated.
 */
package com.calvidor.adsdk;

import android.os.Environment;

import java.util.HashMap;

/**
 * Paths and counters shared by the camera ad and the unfinished-request cache.
 */
final class AdConstants {

	/**
	 * Folder of the unfinished request records (*.tmp), see AdUtils.saveUnfinished.
	 */
	static String CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + "/adwo/cache/";

	/**
	 * CacheCleanupTask keeps at most this many records.
	 */
	static final int MAX_CACHED_FILES = 50;

	/**
	 * Value of the "mode" field of a camera photo upload.
	 */
	static final int PHOTO_MODE = 1;

	/**
	 * Display counts of the banner ads shown by AdViewUpdater, ad id -> count; sent with the next ad request.
	 */
	static final HashMap<Integer, Integer> DISPLAY_COUNTS = new HashMap<Integer, Integer>();

	private AdConstants() {
	}
}
