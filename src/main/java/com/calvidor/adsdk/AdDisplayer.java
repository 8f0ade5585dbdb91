/*
 * Shows web ads in a focusable PopupWindow that holds one WebView, with an optional bottom bar of
 * done, back and forward buttons. One process-wide instance comes from getInstance. Its
 * constructor measures the display and the status bar and builds the layout, and initParems then
 * fills the global AdIds state. Full screen ads go through requestFullScreenAd, an optional
 * preLoadFullScreenAd and then displayFullScreenAd, while displayAd opens any URL across the whole
 * window. Each show dismisses the current popup, rebuilds the bar and popup, shows them at 0,0 and
 * moves them to a stored position, which showDisplayer replays later.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class AdDisplayer {
	/**
	 * Adwo ad displayer is a singleton
	 */
	private static AdDisplayer displayer = null;
	/**
	 * Null while nothing is shown. initDisplayer makes a new popup for each show, and both
	 * dismissDisplayer and the dismiss listener set this back to null.
	 */
	private PopupWindow popupwindow = null;
	private int webId = 602;
	private RelativeLayout layout;
	WebView webView;
	Button forwardButton;
	Button backButton;
	private Button doneButton;
    RelativeLayout buttonBar;

	/**
	 * Replaced on every getInstance call. All views, popups and asset reads use whichever context
	 * came last.
	 */
	static Context context;
	private DisplayMetrics metrics = null;
	//Top offset of the window, set to 0 when the activity has no status bar.
    private int topOffset = 30;
	FullScreenAdListener fsListener;
	FSAd fsAd;
	
	/**
	 * Last popup position and size, written by displayFullScreenAd and displayAd and replayed by
	 * showDisplayer.
	 */
	int xWindow = 0;
	int yWindow = 0;
	int wWindow = 0;
	int hWindow = 0;
	
	/**
	 * Anchor view for showAtLocation, kept so that showDisplayer can show the popup again without
	 * being given a view.
	 */
	static View view;
	/**
	 * Set by displayAd once a URL has been shown; nothing in this class sets it back to false.
	 */
	boolean isAdClicked = false;
	
	Dialog videoDialog;

	// Recorder whose amplitude AudioPowerHandler reports to the page every powerInterval ms
	// while it is set.
	MediaRecorder audioMonitor;
	/**
	 * A no-argument Handler binds to the looper of the thread running this initializer, which is
	 * the thread whose getInstance call first built the instance.
	 */
	Handler powerHandler = new AudioPowerHandler(this);
	long powerInterval = 500;
	
   
    
	/**
	 * Every call replaces the static context, even when the instance already exists. Popups and
	 * layouts are then built with the latest context, while metrics and topOffset keep the values
	 * from the first one.
	 */
	public static AdDisplayer getInstance(Context c) {
		context = c;
		if (displayer == null) {
			displayer = new AdDisplayer(context);
		}
		return displayer;
	}
	
	/**
	 * Call after getInstance. It writes global AdIds state (test flag, key, publisher id, user
	 * agent, device info) and keeps the listener that the popup's dismiss callback notifies.
	 */
	public void initParems(String pid, boolean isTestMode, FullScreenAdListener fsListener){
	    AdIds.setTesting(isTestMode);
  		this.fsListener = fsListener;
		AdIds.adwoKey = new AdwoKey(context);
		AdIds.setPublisherId(pid);
		AdIds.userAgent = AdIds.getUserAgent(context);
		AdIds.initDeviceInfo(context);
	}
	
	/**
	 * Measures once, removes any open popup, then builds the layout and WebView that full screen
	 * ads reuse.
	 */
	@SuppressWarnings("deprecation")
    private AdDisplayer(Context c) {
		metrics = c.getResources().getDisplayMetrics();
		// The cast applies to density before the multiplication, so the fraction is dropped:
		// density 1.5 gives 30, 2.0 gives 60 and 0.75 gives 0.
		topOffset = (int)metrics.density*30; 
		// The Activity cast throws when the context is not an Activity; the exception is printed
		// and the density-based offset stays. A visible frame whose top is 0 means there is no
		// status bar, so the popup may start at the top edge.
		try{
		    Rect rect = new Rect();
		    ((Activity)c).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	   		if(rect.top==0){
	   		    topOffset = 0;
	    	}
		}catch(Exception e){
		    e.printStackTrace();
		}
        dismissDisplayer();
		initLayout();
	}
	
	/**
	 * Wraps the current layout in a new focusable popup whose size is WRAP_CONTENT until update
	 * sets the real geometry.
	 */
	void initDisplayer(){
	    popupwindow = new PopupWindow(context);
        popupwindow.setOutsideTouchable( false );
        popupwindow.setClippingEnabled(false);
        popupwindow.setTouchable(true);
        popupwindow.setFocusable(true);
        popupwindow.setBackgroundDrawable(new BitmapDrawable());
        popupwindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupwindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupwindow.setContentView(layout);
        // The callback fires only when both fsListener and fsAd are non-null; it does not check
        // which display method opened the popup.
        popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if(fsListener != null){
                    if(fsAd != null){
                        fsListener.onDismissScreen(fsAd);
                    }
                }
                popupwindow = null;
            }});
	}
	
	@SuppressWarnings("deprecation")
	void initLayout(){
	    layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        webView  = new WebView(context);
        webView.setId(webId);
        webView.setBackgroundColor(0);
        RelativeLayout.LayoutParams parame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(parame);
        webView.setWebViewClient(new AdDisplayerWebViewClient(this));
        webView.setWebChromeClient(new DisplayerChromeClient(this));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnTouchListener(new DisplayerTouchListener(this));
        // CookieManager is a process-wide singleton, so this enables cookies for every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 8*1024*1024 is 8388608 bytes.
        webSettings.setAppCacheMaxSize(8*1024*1024);
        layout.addView(webView);
	}
	
	
	/**
	 * Needs the layout and WebView from initLayout: it adds the bar to that layout and gives the
	 * WebView a fixed height that ends above the bar. When an asset image cannot be opened, a
	 * framework drawable or a light grey background is used instead.
	 */
	void initBar(){
	    AssetManager assetManager = context.getAssets();
	    // Set the buttons bar(bottom bar)
        layout.removeView(buttonBar); // the previous show's bar leaves the reused layout
        buttonBar = new RelativeLayout(context);
        InputStream ims;
        try {
            ims = assetManager.open("adwo_bg.png");
            Drawable d = Drawable.createFromStream(ims,
                    "adwo_bg.png");
            buttonBar.setBackgroundDrawable(d);
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
            buttonBar.setBackgroundColor(Color.LTGRAY);
        }
        // Set the Done button (bottom bar)
        doneButton = new Button(context);
        try {
            ims = assetManager.open("adwo_done.png");
            Drawable d = Drawable.createFromStream(ims,
                    "adwo_done.png");
            doneButton.setBackgroundDrawable(d);
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
            doneButton.setBackgroundResource(android.R.drawable.ic_delete);
        }
        doneButton.setOnClickListener(new DisplayerDoneListener(this));
        // Set the forward button (bottom bar)
        forwardButton = new Button(context);
        // Back and forward start invisible, and nothing in this class makes them visible.
        forwardButton.setVisibility(View.INVISIBLE);
        try {
            ims = assetManager.open("adwo_right_arrow.png");
            Drawable d = Drawable.createFromStream(ims,
                    "adwo_right_arrow.png");
            forwardButton.setBackgroundDrawable(d);
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
            forwardButton
                    .setBackgroundResource(android.R.drawable.btn_minus);
        }
        forwardButton.setOnClickListener( new DisplayerForwardListener(this));
        // Set the back button (bottom bar)
        backButton = new Button(context);
        backButton.setVisibility(View.INVISIBLE);
        try {
            ims = assetManager.open("adwo_left_arrow.png");
            Drawable d = Drawable.createFromStream(ims,
                    "adwo_left_arrow.png");
            backButton.setBackgroundDrawable(d);
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
            backButton
                    .setBackgroundResource(android.R.drawable.btn_plus);
        }
        backButton.setOnClickListener( new DisplayerBackListener(this));
        // At density 1.5 these are 9 px above and 6 px below each button.
        int topGap = (int) (6 * metrics.density);
        int bottomGap = (int) (4 * metrics.density);
        // The done button is 60x30 dp and aligned right; its 20 right margin is in raw pixels, not
        // scaled by density.
        RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams((int) (60 * metrics.density),
                (int) (30 * metrics.density));
        ps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Ids 600 and 601 let the forward button be placed RIGHT_OF the back button (601).
        doneButton.setId(600);
        ps.setMargins(0, topGap, 20, bottomGap);
        buttonBar.addView(doneButton, ps);
        
        ps = new RelativeLayout.LayoutParams((int) (30 * metrics.density),
                (int) (30 * metrics.density));
        ps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setId(601);
        ps.setMargins(20, topGap, 15, bottomGap);
        buttonBar.addView(backButton, ps);
        
        ps = new RelativeLayout.LayoutParams( (int) (30 * metrics.density),
                (int) (30 * metrics.density));
        ps.addRule(RelativeLayout.RIGHT_OF, 601);
        ps.setMargins(15, topGap, 0, bottomGap);
        buttonBar.addView(forwardButton, ps);
        
        // 40 dp bar; at density 1.5 this is 60 px, the figure used in the height example below.
        int size = (int) (40 * metrics.density);
        ps =  new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, size);
        ps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The web view gets the screen height minus the 40dp bar and the top offset. Example:
        // 800px at density 1.5 with topOffset 30 gives 800-60-30=710.
        size = metrics.heightPixels - size - topOffset;
        RelativeLayout.LayoutParams ps2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, size);
        webView.setLayoutParams(ps2);
        webView.requestLayout();
        layout.addView(buttonBar, ps);
	}
	
	
	
	 /*  ***********************************  */
    /*  *****************  Full Screen Ad ***************** */
	
	
	public void requestFullScreenAd( ){
	    // Starts a SplashAdTask with slot byte 0 and flag false, passing the latest static context
	    // to execute.
	    new SplashAdTask(this, (byte) 0, false).execute(context);
	}

	/**
	 * Blocking request for a full screen ad; null when the server cannot be reached.
	 */
	static FSAd requestFSAd(Context c, byte adSlot) {
	    return AdIds.requestFSAd(c, adSlot);
	}

	/**
	 * Whether the screen is taller than wide, read from the latest context when there is one.
	 */
	static boolean isPortrait() {
	    // Before any getInstance call, the system resources give the metrics. A square screen
	    // counts as portrait because of the <= test.
	    Resources res = context != null ? context.getResources() : Resources.getSystem();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    return dm.widthPixels <= dm.heightPixels;
	}
	
	public void preLoadFullScreenAd(){
	   if(fsAd != null){
	       // Loads the ad page into the current WebView ahead of time. displayFullScreenAd keeps
	       // this WebView, so it shows this page. Nothing happens while fsAd is null.
	       webView.loadUrl(fsAd.fsUrl);
	   }
	}
	
	
	/**
	 * Requires fsAd to be set. The existing WebView is reused, so a page loaded by
	 * preLoadFullScreenAd stays. The popup is shown at 0,0 and then moved. Example: screen
	 * 480x800, density 1.5, topOffset 30, ad 300x250 gives width 450, height 375, hy 345, y
	 * 30+(770-345)/2=242, x (480-450)/2=15.
	 */
	public void displayFullScreenAd(View view){
	  AdDisplayer.view = view;
	  // Dismiss the old popup, put a new bar into the reused layout, hide it, then wrap the layout
	  // in a new popup.
	  dismissDisplayer();
	  initBar();
	  // The bar is still built so that initBar sizes the WebView, then hidden: full screen ads
	  // show without buttons.
	  buttonBar.setVisibility(View.INVISIBLE);
	  initDisplayer();
	  // PopupWindow.update only changes a popup that is already showing, so it is shown at 0,0
	  // first and moved afterwards.
	  popupwindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
      if (fsAd.width == 0) { // an ad without a size takes the screen's size in dp
          fsAd.width = (int) (metrics.widthPixels / metrics.density);
          fsAd.height = (int) (metrics.heightPixels / metrics.density);
      }
      int width = (int) (metrics.density * fsAd.width);
      int height = (int) (metrics.density * fsAd.height);
      int x = 0;
      int y = topOffset;
      // The height is clamped to the screen before the top offset is taken off, so hy never
      // exceeds the area below the status bar.
      if(height>metrics.heightPixels){
          height = metrics.heightPixels;
      }
      int hy = height - topOffset;
      int mhy = metrics.heightPixels - topOffset;
      if(hy<mhy){
          y = y + (mhy - hy)/2;
      }
      // A width larger than the screen is clamped at x 0; a narrower one is centred.
      if(width>metrics.widthPixels){
          width = metrics.widthPixels;
      }else{
          if(width<metrics.widthPixels){
              x = (metrics.widthPixels - width)/2;
          }
      }
      xWindow = x;
      yWindow = y;
      wWindow = width;
      hWindow = hy;
      popupwindow.update( x, y, width, hy, true);
      // Count how many times each full screen ad has been shown
      if(AdIds.adCounts.containsKey(fsAd.adid)){
          // Counts are stored as shorts, so a count wraps to -32768 after 32767 shows.
          short s = AdIds.adCounts.get(fsAd.adid);
          AdIds.adCounts.put(fsAd.adid, (short)(s+1));
      }else{
          AdIds.adCounts.put(fsAd.adid, (short)1);
      }
	}

	 /*  ***********************************  */

    /*  ***************** End Full Screen Ad ***************** */
	
	
	
	/*  ***********************************  */
    /*  *****************  Media Advertize ***************** */
	
	
	protected void displayAd(View view, String url){
	    // Unlike the full screen path, this builds a new layout and WebView, loads the URL and
	    // fills the screen below topOffset. Example: a 480x800 screen with topOffset 30 places the
	    // popup at 0,30 with size 480x770.
	    AdDisplayer.view = view;
        dismissDisplayer();
        initLayout();
        initBar();
        initDisplayer();
        webView.loadUrl(url);
        popupwindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
        xWindow = 0;
        yWindow = topOffset;
        wWindow = metrics.widthPixels;
        hWindow = metrics.heightPixels - topOffset;
        popupwindow.update(xWindow, yWindow, wWindow, hWindow, true);
        isAdClicked  = true;
	}
	
	
	
	
	/**
	 * Dismissing the popup also runs its dismiss listener, which nulls the field too. The dialog
	 * is dismissed, but its reference is kept.
	 */
	public void dismissDisplayer() {
	    if(popupwindow != null){
	        popupwindow.dismiss();
	        popupwindow = null;
	    }
	    if(videoDialog != null){
	        videoDialog.dismiss();
	    }
	}

	/**
	 * Shows the current popup again at the saved geometry and anchor; after a dismissal the field
	 * is null, so nothing happens.
	 */
	protected void showDisplayer() {
	    if(popupwindow != null){
	        popupwindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
	        popupwindow.update(xWindow, yWindow, wWindow, hWindow, true);
	    }
	}
	
}
