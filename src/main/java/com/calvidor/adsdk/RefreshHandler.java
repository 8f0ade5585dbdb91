/*
 * Message loop for an ad view. Message 100 requests a fresh ad when the view has window focus, 101
 * makes the view visible, and 102 starts a location refresh when enabled, repeating every minute.
 */
package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class RefreshHandler extends Handler
{
	AdwoAdView adView;
	RefreshHandler(AdwoAdView adview){
		this.adView = adview;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100: // fetch ad
				if(this.adView.hasWindowFocus())
				{
					adView.requestFreshAd();
				}
				// A 100 message is rescheduled even without focus; for example, an interval of 30
				// gives a 30000 ms delay.
				long delay = 1000L * AdSettings.refreshInterval;
				// every AdSettings.refreshInterval seconds; a single-request view stops here
				if (!adView.isSingleRequest)
					this.sendEmptyMessageDelayed(100, delay);
				break;
			case 101: // dismiss
				adView.setVisibility(View.VISIBLE);
				break;
			case 102: // location search
				if (AdIds.locationEnabled)
				{
					new LocationTask(this).execute(new Void[0]);
				}
				this.sendEmptyMessageDelayed(102, 1000 * 60);
				break;
		}
		super.handleMessage(msg);
	}

}
