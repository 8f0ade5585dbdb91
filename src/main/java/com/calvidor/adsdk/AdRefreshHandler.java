/*
 * Runs the periodic ad refresh. Each message asks the ad view for a fresh ad only when the view
 * has window focus, the web view is not paused and the current ad is not expanded. The handler
 * then reschedules itself unless the view is in single-request mode.
 */
package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;

/**
 * 刷新管理的主要任务 所有的逻辑都在handleMessage中
 * 
 */

final class AdRefreshHandler extends Handler {
	private AdwoAdView adView;

	AdRefreshHandler(AdwoAdView adView) {
		this.adView = adView;
	}

	@Override
	public final void handleMessage(Message msg) {
		// 当前需要展示的View是否获得窗口焦点
		if (adView.hasWindowFocus()) {
			// 检查下是否处于展开状态
			boolean isExpanded = false;
			if (adView.ad != null
					&& adView.ad.getAd() != null) {
				isExpanded = adView.ad.getAd().expanded;
			}
			// 没有暂停并且也没有展开则进行刷新
			if (!AdWebView.paused && !isExpanded) {
				adView.requestFreshAd();
			}
		}
		// 未停止则继续定时刷新
		if (!adView.isSingleRequest) {
			// The interval setting is in seconds, so a setting of 30 gives a 30000 ms delay before
			// the next message 100.
			sendEmptyMessageDelayed(
					100,
					AdSettings.refreshInterval * 1000);
		}
	}
}
