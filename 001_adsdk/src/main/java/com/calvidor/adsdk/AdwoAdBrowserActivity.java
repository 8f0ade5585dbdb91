package com.calvidor.adsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

/**
 * I am the Ad Activity that knows about webview and webview client load URL
 * i'll also load the URL and open the WebView Control
 *
 */

public class AdwoAdBrowserActivity extends Activity {

    /**
     * One entry is picked at random per launch; Math.random()*3 truncates to 0, 1 or 2, so every
     * entry can be chosen.
     */
    private static String[] transitions = {"explode",
        "toptobottom",
        "bottomtotop"
    };

    private WebAdLayout webAdLayout;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle){
        // The window feature requested below must come before setContentView.
        super.onCreate(icicle);

        // applications need to explicitly request this feature
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // make sure that progress bar becomes visible
        setProgressBarVisibility(true);

         // get the interstitial content from Bundle Extras first
         long transitionDelay = 600;
         // These defaults apply only when the intent carries no extras at all.
         int shouldResizeOverlay = 0;
         boolean shouldShowTitlebar = true;
         boolean shouldShowBottomBar = true;
         boolean shouldEnableBottomBar = true;
         boolean shouldMakeOverlayTransparent = false;

         Bundle extras = getIntent().getExtras();
         if (null != extras) {
             transitionDelay = extras.getLong ("transitionTime", 600);
             extras.getString("overlayTransition"); // value is not used
             shouldResizeOverlay = extras.getInt ("shouldResizeOverlay", 0);
             // With extras present but no "shouldShowTitlebar" key, the title bar is hidden,
             // unlike the true default used without extras.
             shouldShowTitlebar = extras.getBoolean ("shouldShowTitlebar", false);
             extras.getString ("overlayTitle"); // value is not used
             shouldShowBottomBar = extras.getBoolean ("shouldShowBottomBar", true);
             shouldEnableBottomBar = extras.getBoolean ("shouldEnableBottomBar", true);
             shouldMakeOverlayTransparent = extras.getBoolean ("shouldMakeOverlayTransparent", false);
         }

         // randomize the DisplayZone transitions (one entry of transitions array)
         String splashDisplayZoneTransition = transitions[(int) (Math.random()*3)];

         // create the view
         this.webAdLayout = new WebAdLayout (this,
                                             shouldResizeOverlay,
                                             transitionDelay,
                                             splashDisplayZoneTransition,
                                             shouldShowTitlebar,
                                             shouldShowBottomBar,
                                             shouldEnableBottomBar,
                                             shouldMakeOverlayTransparent);
         setContentView (this.webAdLayout);

         // handle a Web-URL to open
         String url = getIntent().getStringExtra ("url");
         // Without a "url" extra, a fixed default page is loaded.
         if (url != null) {
             this.webAdLayout.loadUrl (url);
         } else {
             this.webAdLayout.loadUrl ("http://www.zentra.example");
         }

        // Portrait is requested after the content view is already set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
