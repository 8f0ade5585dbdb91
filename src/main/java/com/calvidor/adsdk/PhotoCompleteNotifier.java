/*
 * Passes the uploaded photo's URL to the page by calling adwoPhotoTakenComplete, with the URL as a
 * single-quoted JavaScript string.
 */
package com.calvidor.adsdk;

/**
 * 拍摄完毕以后，把图片地址通知JS
 * 
 */
final class PhotoCompleteNotifier implements Runnable {
	private PhotoComposer composer;
	private final String url;

	PhotoCompleteNotifier(PhotoComposer composer, String url) {
		this.composer = composer;
		this.url = url;
	}

	@Override
	public final void run() {

		composer.callback.view.webView
				.loadUrl("javascript:adwoPhotoTakenComplete('"
						+ escapeJsString(String.valueOf(url)) + "');");
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || ".:/-_?=&~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
