/*
 * Shows a long toast saying the named file has finished downloading and can be installed; run it
 * on the UI thread.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.widget.Toast;

final class DownloadFinishedToast implements Runnable {
	private final Activity activity;
	private final String fileName;

	DownloadFinishedToast(AdItem ad, Activity activity,
			String fileName) {
		this.activity = activity;
		this.fileName = fileName;
	}

	public void run() {
		Toast.makeText(activity, fileName + "下载完成,请安装使用", Toast.LENGTH_LONG)
				.show();
	}
}
