/*
 * Shows a long toast naming the file being downloaded and the adwo folder under external storage.
 * Because it shows a Toast, this Runnable has to run on a thread with a Looper, such as the UI
 * thread.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

final class DownloadStartToast implements Runnable {
	private final Activity activity;
	private final String fileName;

	DownloadStartToast(WebAdLayout adView, Activity activity,
			String fileName) {
		this.activity = activity;
		this.fileName = fileName;
	}

	public void run() {
		Toast.makeText(
				activity,
				"开始下载\n" + fileName + "\n至目录"
						+ Environment.getExternalStorageDirectory()
						+ "/adwo/", Toast.LENGTH_LONG).show();
	}
}
