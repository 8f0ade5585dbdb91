/*
 * Wraps the host package name as bytes, encoded with the platform default charset.
 */
package com.calvidor.adsdk;

import android.content.Context;

/**
 * The host application's key: its package name, as sent with each ad request.
 */
final class AdwoKey {

	final byte[] value;

	AdwoKey(Context context) {
		value = context.getPackageName().getBytes();
	}
}
