/*
 * Fetches an ad item in the background and hands it to the owning ad view. doInBackground calls
 * loadAd, which turns any exception into a null result. onPostExecute then runs on the UI thread
 * and takes one of three paths: it reports a failure, reports an unchanged ad, or builds a centred
 * web view sized by AdwoAdView and posts an AdShowTask to show it.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;

final class AdFetchTask extends AsyncTask
{

	AdwoAdView adView;

	AdFetchTask(AdwoAdView adView)
	{
		this.adView = adView;
	}

	/**
	 * fetch ad for the current image id; null on failure
	 */
	private AdItem loadAd()
	{
		AdItem item = null;
		try
		{
			item = AdIds.loadAdItem(this.adView.getContext(), AdwoAdView.imgid);
		}
		catch (Exception e)
		{
			// reported as a failed request
		}
		return item;
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		Context parentCtx = this.adView.getContext();
		AdItem item = (AdItem)result;
		// A result counts as a success only when it is non-null and carries no error code;
		// anything else goes to the failure branch.
		if(item!= null&&item.errorCode == null){
			synchronized (this)
			{
				// When the fetched item equals the ad already shown, no view is rebuilt, and the
				// listener hears a refresh failure followed by a receive.
				if (this.adView.ad != null&&item.equals(this.adView.ad.getAd()))//same ad, return
				{
					adView.requestingFreshAd = false;
					if(adView.listener != null) {
						try {
							adView.listener.onFailedToReceiveRefreshedAd(adView);
							adView.listener.onReceiveAd(adView);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					return;
				}
				else
				{
					this.adView.isFirst=false;
					boolean first = false;
					// first is true only when no ad has been shown yet; AdShowTask receives it.
					if(this.adView.ad == null){//new ad, add it to view root.
						first = true;
					}
					int visibility = this.adView.getVisibility();
					
					//make web ad
					AdWebView newAdView = new AdWebView(item, parentCtx); 
					newAdView.setVisibility(visibility); //same visibility as the ad view
					RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(AdwoAdView.getAdWidth(),AdwoAdView.getAdHeight());
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					newAdView.setLayoutParams(params);
					
					if(adView.listener != null) {
						try {
							adView.listener.onReceiveAd(adView);
						}catch(Exception e){ }
					}
					
					// Display is posted to the UI handler, so the listener's onReceiveAd has
					// already fired before the new view is shown.
					this.adView.uiThreadHandler.post(new AdShowTask(this,item,newAdView,visibility,first,parentCtx));
				}
			}
		}else{
			if (this.adView.listener != null)
			{
				try
				{
					adView.listener.onFailedToReceiveAd(adView);
					if (item != null)
					{
						this.adView.listener.onFailedToReceiveAd(adView, item.errorCode);
					}
					else
					{
						// A null item, from a thrown exception or a null load, is reported with
						// this fixed timeout error code.
						ErrorCode ec = new ErrorCode(-22, "ERR_SOCKET_TIMEOUT");
						adView.listener.onFailedToReceiveAd(adView, ec);
					}
				}
				catch (Exception e)
				{
					Log.w("Adwo SDK", e.toString());
				}
			}
			
		}
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		return this.loadAd();
	}
}
