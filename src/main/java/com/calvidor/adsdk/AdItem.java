/*
 * Holds one ad's data (id, display text, image urls, tracking url lists and click settings) and
 * performs the download-and-install action for package ads. downloadAndInstall checks external
 * storage and reuses a package already saved under the adwo directory or fetches it over HTTP. It
 * shows toasts on the UI thread, may open the installer, and after a fresh download reports it to
 * the ad server's /tr/dl endpoint. Two items are equal when any one of name, download url or click
 * url matches, which is why hashCode is constant.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class AdItem {

	Context context;

	/**
	 * Starts at -1, and this value is sent as the adid parameter of the download report.
	 */
	protected int adId = -1;

	ErrorCode errorCode = null;

	protected String name = null;

	protected String description = null;

	/**
	 * The url that the ad's web view loads.
	 */
	protected String downloadUrl = null;

	protected String iconUrl = null;

	protected byte actionType;

	protected List impressions = new ArrayList();

	protected List clicks = new ArrayList();

	protected List trackers = new ArrayList();

	/**
	 * One of the three fields that equals compares, along with name and downloadUrl.
	 */
	protected String clickUrl = null;

	/**
	 * Whether the downloaded package is handed to the installer.
	 */
	protected boolean autoInstall = true;

	protected String mimeType = null;

	/**
	 * Text banner fields (AdProtocol): text, subtitle, image and caption.
	 */
	protected String text = null;

	protected String subtitle = null;

	protected String imageUrl = null;

	protected String caption = null;

	boolean expanded = false;

	String adKey = null;

	/**
	 * Told when a click on the ad starts and ends.
	 */
	ClickCallback callback = null;

	/**
	 * The view that shows this ad.
	 */
	View view = null;

	boolean loaded = false;

	/**
	 * Whether the package file was already on external storage.
	 */
	boolean installed = false;

	protected final String getClickUrl() {
		return clickUrl;
	}

	protected AdItem() {
	}

	/**
	 * Downloads the package at the given url to external storage, opens it in the
	 * installer and reports the download.
	 */
	protected final void downloadAndInstall(String url, Context context) {
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String status = Environment.getExternalStorageState();
		// Without mounted external storage there is nowhere to save the package, so nothing is
		// downloaded, installed or reported.
		if (status.equals(Environment.MEDIA_MOUNTED) != true) {
			Log.e("Sample SDK", "ExternalStorageState = " + status);
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory() + "/adwo/", fileName);
		// A file already present counts as a finished earlier download and is installed without
		// fetching it again or sending a report.
		this.installed = file.exists();
		// Toasts need an Activity to post to its UI thread, so other contexts get no message; the
		// installed flag is handed to the toast.
		if (context instanceof Activity) {
			Activity activity = null;
			try {
				activity = (Activity) context;
				if (activity != null) {
					activity.runOnUiThread(new DownloadToast(this, this.installed, activity, fileName));
				}
			} catch (Exception e) {

			}
		}
		if (this.installed) {
			if (autoInstall == true) {
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
			return;
		}
		InputStream inputStream = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine(); 
			// Only a 200 response is saved; any other status ends the call with no file, toast,
			// install or report.
			if (statusLine.getStatusCode() == 200) { // Download OK
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				File dir = new File(Environment.getExternalStorageDirectory() + "/adwo/");
				if (dir.exists() == false) {
					// mkdir creates only the last directory level, under the storage root that
					// already exists.
					dir.mkdir();
				}
				if (file.exists() || file.createNewFile()) {
					OutputStream output = new FileOutputStream(file);
					int data;
					try {
						// Bytes are copied one at a time from the response stream into the file.
						while ((data = inputStream.read()) != -1) {
							output.write(data);
						}
					} catch (IOException e) {
						output.close();
						file.delete(); // a partial package is not taken for a saved one on the next click
						throw e;
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
					// The output is closed before the finished toast and the installer run, so the
					// installer sees the whole file.
					output.close();
					Uri uri = Uri.fromFile(file);
					if (context instanceof Activity) {
						Activity activity = null;
						try {
							activity = (Activity) context;
							if (activity != null) {
								activity.runOnUiThread(new DownloadFinishedToast(this, activity, fileName));
							}
						} catch (Exception e) {

						}
					}
					if (autoInstall == true) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						context.startActivity(intent);
					}

					// Reports the finished download with the encoded app package name and version
					// name, the owner and publisher ids read as UTF-8 bytes, and this ad's id.
					// Failures are only printed, so they never undo the install.
					String url1 = null;
					HttpURLConnection conn = null;
					InputStream is = null;
					try {
						String packageName = context.getPackageName();
						PackageInfo packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
						String packageName1 = packageinfo.packageName;
						String appVersion1 = packageinfo.versionName;
						StringBuffer sb = new StringBuffer(AdIds.server + "/tr/dl");
						sb.append("?app=").append(URLEncoder.encode(packageName1, "UTF-8"));
						sb.append("&ownid=").append(new String(AdIds.ownerId, "UTF-8"));
						sb.append("&version=").append(URLEncoder.encode(appVersion1, "UTF-8"));
						sb.append("&pid=").append(new String(AdIds.publisherId, "UTF-8"));
						sb.append("&adid=").append(this.adId);
						url1 = sb.toString();
						Log.e("Sample SDK", url1);

						URL myFileUrl = new URL(url1);
						conn = (HttpURLConnection) myFileUrl.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(AdSizes.connectTimeout);
						conn.connect();
						is = conn.getInputStream();
						// For error statuses getInputStream throws before this check, and the
						// catch below prints it.
						if (conn.getResponseCode() == 200) {
							Log.v("Sample SDK", "download tracking");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the request, file write or copy lands here and is logged with the
			// package url.
			Log.e("Sample SDK", "Download failed: " + url, e);
		} finally {
			// Each call makes its own client, so shutting its connection manager down here frees
			// everything that call opened.
			httpclient.getConnectionManager().closeExpiredConnections();
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Shows this ad again in its view.
	 */
	final void display() {
		// Does nothing when no view has been attached.
		if (this.view != null) {
			this.view.setVisibility(View.VISIBLE);
			this.view.invalidate();
		}
	}

	protected final String getDownloadUrl() {
		return this.downloadUrl;
	}

	@Override
	public final String toString() {
		return this.name;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof AdItem) {
			AdItem other = (AdItem) obj;

			// Any one matching non-null pair is enough, e.g. equal names with different download
			// urls still counts as equal.
			if (this.name != null && other.name != null && this.name.equals(other.name)) {
				return true;
			}
			if (this.downloadUrl != null && other.downloadUrl != null && this.downloadUrl.equals(other.downloadUrl)) {
				return true;
			}
			if (this.clickUrl != null && other.clickUrl != null && this.clickUrl.equals(other.clickUrl)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return 0; // equals matches on any one of three fields, so no field may feed the hash
	}

}
