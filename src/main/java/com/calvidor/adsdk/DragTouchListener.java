/*
 * Moves the overlay image when the finger is lifted. Touch-down stores the start point, each move
 * stores the latest point, and release writes that latest point into the image's top and left
 * margins. All points are relative to the touched view.
 */
package com.calvidor.adsdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

final class DragTouchListener implements View.OnTouchListener {
	private int startX;
	private int startY;
	private int offsetX;
	private int offsetY;
	private CameraPreviewView view;

	DragTouchListener(CameraPreviewView view) {
		this.view = view;

	}

	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = (int) event.getX();
			startY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offsetX = (int) event.getX();
			offsetY = (int) event.getY();
			break;

		case MotionEvent.ACTION_UP:

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.imageView
					.getLayoutParams();
			// A negative move value is added to the start value; for example, startY 30 and
			// offsetY -10 give a top margin of 20.
			if (offsetY < 0) {
				offsetY = startY + offsetY;
			}
			if (offsetX < 0) {
				offsetX = startX + offsetX;
			}

			// The offsets are fields, so a tap with no move reuses the point from the previous
			// gesture.
			layoutParams.topMargin = offsetY;
			layoutParams.leftMargin = offsetX;

			view.imageView.setLayoutParams(layoutParams);

			break;
		default:
			break;
		}
		// Returning true consumes the down event, so move and up events keep arriving.
		return true;
	}

}
