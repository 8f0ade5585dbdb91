/*
 * Puts a newly built ad web view into the container view, picks its entrance animation and adds
 * one to the ad's display count. It then starts click reporting, checks the ad's tracker package
 * names, and finally swaps out the previous ad. The container's ad field holds the view shown now,
 * so the old view is removed before that field is pointed at the new one.
 */
package com.calvidor.adsdk;

import android.content.Context;

import java.util.List;

/**
 * 广告展示任务
 * 
 */
final class AdViewUpdater implements Runnable {
	private AdFetchTask fetchTask;
	private final AdWebView adView;
	private final AdItem ad;
	private final Context context;

	AdViewUpdater(AdFetchTask fetchTask, AdWebView adView, AdItem ad, Context ctx) {
		this.fetchTask = fetchTask;
		this.adView = adView;
		this.ad = ad;
		this.context = ctx;
	}

	@Override
	public final void run() {
		fetchTask.adView.addView(adView);
		// Only the low four bits of actionType choose the animation, so the value is 0 to 15; for
		// example, 0x23 gives 3.
		byte animation = (byte) (ad.actionType & 0x0F);
		// A masked value is never above 15, so values 2 to 15 are used directly and only 0 and 1
		// fall through to the other branches.
		if (animation > 0x01 && animation < 0x10) {// 指定了动画
			AdUtils.applyDisplayMode(fetchTask.adView, animation);
		} else if (fetchTask.adView.layoutStyle != 1) {
			// 依赖配置项来取得动画效果
			AdUtils.applyDisplayMode(fetchTask.adView, animation);
		} else {// 取得随机的动画效果，这里从2到12随机一个值
			// nextInt(13) yields 0 to 12. Mapping 0 and 1 to 2 makes mode 2 come up 3 times in 13.
			int randomMode = fetchTask.adView.random.nextInt(13);
			if (randomMode == 0 || randomMode == 1) {// 0和1都换成2
				randomMode = 2;
			}
			animation = (byte) randomMode;
			AdUtils.applyDisplayMode(fetchTask.adView, animation);// 应用动画效果
		}
		// 累加该广告的统计次数
        if (AdConstants.DISPLAY_COUNTS.containsKey(ad.adId)) {
            int count = AdConstants.DISPLAY_COUNTS.get(ad.adId);
            count++;
            AdConstants.DISPLAY_COUNTS.put(ad.adId, count);
        } else {
            AdConstants.DISPLAY_COUNTS.put(ad.adId, 1);
        }
		if (ad.clicks != null) {
			// The click URLs are sent on their own thread, so this run does not wait for them.
			AdReportThread arthread = new AdReportThread(this, ad);
			arthread.start();
		}
		if (ad.trackers != null && ad.trackers.size() > 0) {
			// The trackers are checked as package names. lastAdId becomes this ad's id if
			// any of them is found.
			for (String pkgName : (List<String>) ad.trackers) {
				boolean downloaded = AdUtils.checkPackage(context, pkgName);
				if (downloaded) {
					AdSizes.lastAdId = ad.adId;
				}
			}
		}
		try {// 移除当前广告
			// Any exception while removing the old view is swallowed, so the new ad still becomes
			// current.
			if (fetchTask.adView.ad != null) {
				fetchTask.adView.removeView(fetchTask.adView.ad);
			}
		} catch (Exception e) {
		}
		// The next update removes this view as the previous ad.
		fetchTask.adView.ad = adView;
	}
}
