/*
 * Holds the one banner refresh interval the host can adjust while running.
 */
package com.calvidor.adsdk;

/**
 * Settings the host may change at run time.
 */
final class AdSettings {

	/**
	 * Seconds between two banner refreshes; AdwoAdView.setRequestInterval only raises it.
	 */
	static int refreshInterval = 30;

	private AdSettings() {
	}
}
