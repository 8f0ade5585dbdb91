/*
 * Touch handler for the displayer's web view that takes the focus on press and on release, and
 * never consumes the event.
 */
package com.calvidor.adsdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the displayer's web view the focus when it is touched, so the page in the popup
 * takes key and text input. The touch itself goes on to the page.
 */
final class DisplayerTouchListener implements View.OnTouchListener {
	DisplayerTouchListener(AdDisplayer displayer) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Only press and release ask for focus; moves, cancels and other actions are ignored, and
		// a view that already has focus is left alone.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			if (!v.hasFocus()) {
				v.requestFocus();
			}
		}
		return false;
	}
}
