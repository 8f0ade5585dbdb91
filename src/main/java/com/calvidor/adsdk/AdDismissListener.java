/*
 * Callback interface with a single dismissal notification.
 */
package com.calvidor.adsdk;

interface AdDismissListener {
	void onDismiss();
}
