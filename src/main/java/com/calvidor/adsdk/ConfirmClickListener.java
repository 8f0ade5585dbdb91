/*
 * Confirm button of a CameraPreviewView: releases the camera, then closes the dialog that holds
 * the view or removes the view from its parent.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * 确认按钮，结束拍摄并关闭相机界面
 * 
 */
final class ConfirmClickListener implements View.OnClickListener {
	private CameraPreviewView view;

	ConfirmClickListener(CameraPreviewView view) {
		this.view = view;
	}

	/**
	 * The camera is freed here. A view shown in a dialog closes with it; otherwise it leaves its
	 * parent.
	 */
	public final void onClick(View v) {
		view.releaseCamera();
		if (view.dialog != null) {
			view.dialog.dismiss();
			view.dialog = null;
		} else if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
