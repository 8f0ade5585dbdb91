/*
 * Shows one of two long toasts about a download. With alreadySaved true it says the file is
 * already in the adwo folder under external storage; otherwise it announces the download into that
 * folder.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

final class DownloadToast implements Runnable {
	/**
	 * Set by the caller and fixed for this instance; it picks which message run shows.
	 */
	private final boolean alreadySaved;
	private final Activity activity;
	private final String fileName;

	DownloadToast(AdItem ad, boolean alreadySaved, Activity activity,
			String fileName) {
		this.alreadySaved = alreadySaved;
		this.activity = activity;
		this.fileName = fileName;
	}

	public void run() {
		if (alreadySaved) {
			Toast.makeText(
					activity,
					fileName + "\n已经在" + Environment.getExternalStorageDirectory()
							+ "/adwo/ 目录下。",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					activity,
					"开始下载\n" + fileName + "\n至目录"
							+ Environment.getExternalStorageDirectory()
							+ "/adwo/", Toast.LENGTH_LONG).show();
		}
	}
}
