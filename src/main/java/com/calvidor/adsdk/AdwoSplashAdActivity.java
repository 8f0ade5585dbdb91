/*
 * Full-screen splash activity that displays an FSAd passed as a parcelable extra. onCreate counts
 * how often each ad id has been opened in AdIds.adCounts and builds a WebAdLayout from the intent
 * options. It loads the ad's URL or HTML and image, and sets the orientation from AdDisplayer. The
 * static isInit_OK starts false and a delayed MSG_INIT_OK goes to the SplashHandler; while the
 * flag is false the back key is swallowed. A skip, from the back key or the layout's skip
 * callback, returns AD_SKIP and finishes, and any throwable during setup also finishes the
 * activity.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class AdwoSplashAdActivity extends Activity implements AdSkipListener{

	public static final int AD_SKIP = 998;
	
	private static String[] anims = {"explode", "toptobottom", "bottomtotop"};
	protected WebAdLayout adOverlay;
	//whether the web component has finished initialising.
	static boolean isInit_OK;
	
	private static final int MSG_INIT_OK = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try{
		
        FSAd fsad= (FSAd)getIntent().getParcelableExtra("FSAd");
		
		// A missing extra leaves fsad null, which throws here and lands in the catch that finishes
		// the activity. Otherwise the first open stores 1 and each later open adds one.
		if(AdIds.adCounts.containsKey(fsad.adid)){
			short count = AdIds.adCounts.get(fsad.adid);
			count++;
			AdIds.adCounts.put(fsad.adid, count);
		}else{
			AdIds.adCounts.put(fsad.adid, (short)1);
		}

		long transitionTime = 600;
		
		int shouldResizeOverlay = 0;
		boolean shouldShowTitlebar = true;
		boolean shouldShowBottomBar = true;
		boolean shouldEnableBottomBar = true;
		boolean shouldMakeOverlayTransparent = false;
		
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	// set configuration variables
	        transitionTime = extras.getLong("transitionTime", 600);
	        extras.getString("overlayTransition");
	
	        shouldResizeOverlay = extras.getInt("shouldResizeOverlay", 0);
	        // As in the defaults above, the title bar is on without extras but off when extras
	        // exist without this key.
	        shouldShowTitlebar = extras.getBoolean("shouldShowTitlebar", false);
	        extras.getString("overlayTitle");
	        shouldShowBottomBar = extras.getBoolean("shouldShowBottomBar", true);
	        shouldEnableBottomBar = extras.getBoolean("shouldEnableBottomBar", true);
	        shouldMakeOverlayTransparent = extras.getBoolean("shouldMakeOverlayTransparent", false);
        }

        // Math.random() * 3 truncates to 0, 1 or 2, choosing among the three animations.
        String randomAnim = anims[(int)(Math.random() * anims.length)];
        
		// Open transient ad overlay
		adOverlay = new WebAdLayout(this, shouldResizeOverlay, transitionTime, randomAnim, shouldShowTitlebar, shouldShowBottomBar, shouldEnableBottomBar, shouldMakeOverlayTransparent); 
		setContentView(adOverlay);

		if(fsad != null){
			if(fsad.htmlContent!= null){
				// Content starting with http is loaded as a URL; anything else is rendered as
				// inline HTML.
				if(fsad.htmlContent.startsWith("http")){
					adOverlay.loadUrl(fsad.htmlContent);
				}else{
					adOverlay.loadHtml(fsad.htmlContent);
				}
			}
			if(fsad.imgURL != null){
				adOverlay.showImage(fsad.imgURL);
			}
			adOverlay.setAdType(fsad.adType);
			adOverlay.setFsUrl(fsad.fsUrl);
			adOverlay.setClickUrl(fsad.clickURL);
			adOverlay.setAdId(fsad.adid);
		}else{
		 adOverlay.loadUrl("http://www.adsite.example");
		}
		
		adOverlay.setAdSkipListener(this);
		// lock orientation
		if(AdDisplayer.isPortrait()){//turn to portrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{//turn to landscape
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
		// The flag is static and shared by every instance, so each creation resets it before
		// scheduling the message.
		isInit_OK = false;
		// 5 * 1000 ms, so the init message arrives five seconds after creation.
		handler.sendEmptyMessageDelayed(MSG_INIT_OK, 5 * 1000);
		
        }catch(Throwable t){
        	t.printStackTrace();
        	this.finish();
        }
		
	}
	
	//receives the delayed init message.
	Handler handler = new SplashHandler(this);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before init, super is not called, so the back press never reaches the activity's
			// default handling.
			if (isInit_OK) {
				// After init, back first skips the ad, setting AD_SKIP and finishing, then
				// continues to the default handling.
				onAdSkip();
				return super.onKeyDown(keyCode, event);
			} else {
				return false;
			}

		}
		return super.onKeyDown(keyCode, event);

	}
	
	//ad be clicked
	public void onAdClick() {
		Log.e("Adwo SDK", "--->onAdClick");
	}

	@Override
	public void onAdSkip() {
		// Hands AD_SKIP back to the activity that started this one for a result.
		setResult(AD_SKIP);
		this.finish();
	}
}
