/*
 * Reports an ad on a background thread by passing each entry of its clicks list, in list order, to
 * AdUtils.track.
 */
package com.calvidor.adsdk;

/**
 * 后台线程发送广告展现参数
 * 
 */
final class AdReportThread extends Thread {
	private final AdItem ad;// 要发送的广告

	/**
	 * Only the ad is kept; the updater argument is not stored.
	 */
	AdReportThread(AdViewUpdater updater, AdItem pad) {
		this.ad = pad;
	}

	@Override
	public final void run() {
		int count = ad.clicks.size();
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			AdUtils.track((String) ad.clicks.get(i));
		}
	}
}
