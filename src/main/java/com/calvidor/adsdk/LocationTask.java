/*
 * Background task that refreshes the stored location with the handler's ad-view context and
 * returns no result.
 */
package com.calvidor.adsdk;

import android.os.AsyncTask;

final class LocationTask extends AsyncTask
{
	private RefreshHandler refreshHandler;
	LocationTask(RefreshHandler refreshHandler){
		this.refreshHandler = refreshHandler; 
	}
	@Override
	protected final Object doInBackground(Object... params)
	{
			AdIds.refreshLocation(refreshHandler.adView.getContext());		
		return null;
	}
}
