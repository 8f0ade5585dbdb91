/*
 * Callback that SkipClickListener invokes before dismissing the ad view.
 */
package com.calvidor.adsdk;

interface AdSkipListener {
	void onAdSkip();
}
