package com.calvidor.adsdk;

/**
 * Runnable that dismisses the overlay view of the holder given at construction.
 */
final class AdDisplayTask implements Runnable
{
	private BrowserHolder adHolder;

	AdDisplayTask(final BrowserHolder holder)
	{
		this.adHolder = holder;
	}

	@Override
	public final void run()
	{
		AdBrowserView.dismiss(this.adHolder.browserView.overlayView);
	}
}
