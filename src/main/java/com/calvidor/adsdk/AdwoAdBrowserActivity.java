/*
 * Activity that shows a full-screen browser overlay for a URL passed in its intent. onCreate reads
 * layout and transition options from the extras and picks one of two animations at random. It then
 * builds a WebAdLayout as the content view, enables cookies, loads the URL or a default site,
 * passes on any return URL and locks portrait orientation. The other lifecycle methods only call
 * the superclass.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;

//open url to show internet webpage(animation, full screen browser)
public class AdwoAdBrowserActivity extends Activity{

	private WebAdLayout adOverlay;

	private static String anims[] = {"toptobottom", "bottomtotop"};
	protected Boolean shouldAccelerate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		long transitionTime = 600;
		
		int shouldResizeOverlay = 0;
		boolean shouldShowTitlebar = true;
		boolean shouldShowBottomBar = true;
		boolean shouldEnableBottomBar = true;
		boolean shouldMakeOverlayTransparent = false;
		
		// A window feature has to be requested before setContentView, which is called further
		// down.
		requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);
		
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	// set configuration variables
	        transitionTime = extras.getLong("transitionTime", 600);
	        extras.getString("overlayTransition");
	        shouldResizeOverlay = extras.getInt("shouldResizeOverlay", 0);
	        // Without extras the title bar default stays true, but when extras exist and lack this
	        // key it becomes false.
	        shouldShowTitlebar = extras.getBoolean("shouldShowTitlebar", false);
	        extras.getString("overlayTitle");
	        shouldShowBottomBar = extras.getBoolean("shouldShowBottomBar", true);
	        shouldEnableBottomBar = extras.getBoolean("shouldEnableBottomBar", true);
	        shouldMakeOverlayTransparent = extras.getBoolean("shouldMakeOverlayTransparent", false);
        }

        // Math.random() is in [0,1), so the index is 0 or 1; for example, 0.7 * 2 = 1.4 truncates
        // to 1, giving bottomtotop.
        String randomAnim = anims[(int)(Math.random() * anims.length)];
        
		// Open transient ad overlay
		adOverlay = new WebAdLayout(this, shouldResizeOverlay, transitionTime, randomAnim, shouldShowTitlebar, shouldShowBottomBar, shouldEnableBottomBar, shouldMakeOverlayTransparent); 

		setContentView(this.adOverlay);
		CookieManager.getInstance().setAcceptCookie(true);
		// load URL in transient browser
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			adOverlay.loadUrl(url);
			// Only a URL taken from the intent is recorded in AdSizes.lastUrl; the default page is
			// not.
			AdSizes.lastUrl = url;
		} else {
			adOverlay.loadUrl("http://www.adsite.example");
		}
		String back = getIntent().getStringExtra("recurl");
		// An empty return URL is treated the same as a missing one.
		if(back != null&&back.length() != 0){
			adOverlay.setRecUrl(back);
		}
		
		// lock orientation	
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
		
}
