/*
 * Downloads an image URL into an adwo folder on external storage, then posts a notification that
 * opens the saved file in a viewer. run first checks the storage state and shows an alert on the
 * UI thread when storage is not mounted. Otherwise it posts a toast and fetches the image only
 * while the owning WebAdLayout's downloading flag is clear, holding that flag set for the whole
 * transfer.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ImageDownloadTask implements Runnable {

	ImageDownloadTask(final BrowserWebViewClient owner, final String url, final Activity activity) {
		this.client = owner;
		this.url = url;
		this.activity = activity;
	}

	public final void run() {
		WebAdLayout owner = client.adView;
		final String name = url.substring(url.lastIndexOf("/") + 1);
		final String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String message = "需要有 SD 卡才能下载" + name;
			String title = "无 SD 卡";
			if (state.equals(Environment.MEDIA_SHARED)) {
				message = "SD 卡正忙。要允许下载，请在通知中选择\"关闭USB 存储\"";
				title = "SD 卡不可用";
			}
			final AlertDialog.Builder dialog = new AlertDialog.Builder(owner.getActivity()).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton("OK", null);
			activity.runOnUiThread(dialog::show); // a dialog shows on the UI thread, as the toasts do
			return;
		}
		activity.runOnUiThread(new DownloadNoticeToastTask(owner, activity, name));
		// When another download is running, the toast still appears but nothing is fetched.
		if (!owner.downloading) {
			owner.downloading = true;
			final HttpClient client = new DefaultHttpClient();
			final HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", WebAdLayout.userAgent);
			try {
				final HttpResponse response = client.execute(request);
				final StatusLine status = response.getStatusLine();
				// Any status other than 200 ends silently with no file or notification.
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					final File dir = new File(Environment.getExternalStorageDirectory() + "/adwo/");
					if (!dir.exists())
						dir.mkdir();
					final File file = new File(Environment.getExternalStorageDirectory() + "/adwo/", name);
					// An existing file is reused and overwritten by the stream below; a failed
					// create returns early, and finally still clears the flag.
					if (!file.exists() && !file.createNewFile())
						return;
					try (final InputStream input = response.getEntity().getContent();
							final FileOutputStream output = new FileOutputStream(file)) {
						int temp;
						// Copies one byte per read call until end of stream.
						while ((temp = input.read()) != -1)
							output.write(temp);
					}

					final Uri uri = Uri.fromFile(file);
					final Intent intentImage = new Intent(Intent.ACTION_VIEW);
					intentImage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					final String lower = name.toLowerCase();
					// The MIME type comes from the lowercased extension, so "Photo.PNG" maps to
					// image/png; unknown extensions fall back to image/jpeg.
					if (lower.endsWith(".bmp"))
						intentImage.setDataAndType(uri, "image/bmp");
					else if (lower.endsWith(".gif"))
						intentImage.setDataAndType(uri, "image/gif");
					else if (lower.endsWith(".png"))
						intentImage.setDataAndType(uri, "image/png");
					else
						intentImage.setDataAndType(uri, "image/jpeg");
					// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0
					// before making this one.
					final PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intentImage, PendingIntent.FLAG_CANCEL_CURRENT);
					if (owner.notification != null && pIntent != null) {
						owner.notification.setLatestEventInfo(activity, name + "下载完成", name + "下载完成,请安装使用", pIntent);
					}
					// Notification id 0 replaces the notice from a previous download.
					owner.notificationManager.notify(0, owner.notification);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, so a later call can download again.
				owner.downloading = false;
			}
		}
	}

	private BrowserWebViewClient client;
	private final Activity activity;
	private final String url;
}
