/*
 * Runnable meant for the UI thread that shows a long toast naming the file and the adwo folder
 * under external storage; the owner argument is not kept.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

final class DownloadNoticeToastTask implements Runnable {

	DownloadNoticeToastTask(final WebAdLayout owner, final Activity activity, final String text) {
		this.activity = activity;
		this.fileName = text;
	}

	public final void run() {
		Toast.makeText(activity,"开始下载\n"+fileName +"\n至目录" + Environment.getExternalStorageDirectory()+"/adwo/",Toast.LENGTH_LONG).show();	
	}

	private final Activity activity;
	private final String fileName;
}
