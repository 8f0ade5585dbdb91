/*
 * Runnable that, when run, dismisses the overlay view held by the given client's ad view.
 */
package com.calvidor.adsdk;

final class AdDisplayTask implements Runnable
{
	private BrowserWebViewClient adHolder;

	AdDisplayTask(final BrowserWebViewClient holder)
	{
		this.adHolder = holder;
	}

	@Override
	public final void run()
	{
		WebAdLayout.dismiss(this.adHolder.adView.overlayView);
	}
}
