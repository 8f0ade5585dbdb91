/*
 * One click calls dismissDisplayer on the AdDisplayer given at construction.
 */
package com.calvidor.adsdk;

import android.view.View;

/**
 * Done button of the displayer's bar: closes the displayer.
 */
final class DisplayerDoneListener implements View.OnClickListener {
	private AdDisplayer displayer;

	DisplayerDoneListener(AdDisplayer displayer) {
		this.displayer = displayer;
	}

	public void onClick(View v) {
		displayer.dismissDisplayer();
	}
}
