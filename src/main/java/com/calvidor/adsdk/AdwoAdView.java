/*
 * A banner view that fetches ads and swaps them in with fade or camera-flip animations, in one of
 * two modes. The web-ad constructors pass checkPermission and init; attaching to a window then
 * starts a RefreshHandler cycle through setRefreshInterval(false), which calls requestFreshAd
 * (AdFetchTask) and queues the next MSG_FETCH_AD, and detaching stops it. The colour constructor
 * makes a text banner: a Timer running RefreshTask, started and stopped by window visibility,
 * calls requestAd, which starts an AdRequestThread. Publisher id, test mode, ad size and intervals
 * are static or live in AdIds, so all instances share them.
 */
package com.calvidor.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;

public final class AdwoAdView extends RelativeLayout implements AdDismissListener {

	private static final int ANIMATION_DURATION = 500;


	/**
	 * True from attach to detach in web-ad mode only; requestFreshAd and the fade-in both check
	 * it.
	 */
	private volatile boolean isOnScreen;

	/**
	 * Shared by all views. init stores pixels (dp times density), while initDisplay stores the dp
	 * values unscaled.
	 */
	private static int adWidth;
	private static int adHeight;
	
	/**
	 * Once true, each attach makes one request and does not queue another MSG_FETCH_AD.
	 */
	volatile boolean isSingleRequest = false;

	AdWebView ad;
	AdListener listener;

	boolean requestingFreshAd;

	/** Set when checkPermission refused this view: it never requests. */
	boolean refused;

	/** The PID given to the programmatic constructor (null for the others). */
	private String givenPid;

	/**
	 * 1 picks a random display mode for an ad that names none (AdViewUpdater).
	 */
	int layoutStyle;

	Random random = new Random();

	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	Handler uiThreadHandler = new Handler();

	private AdCallback detachedFromWindowListener;
	

	/**
	 * Fraction of the view width used as the flip's z depth: a 480 px wide view gives -192.
	 */
	private static final float ANIMATION_Z_DEPTH_PERCENTAGE = -0.4f;

	/**
	 * Size code from AdIds.resolveImageId. Codes 5 to 9 index the AdSizes arrays at imgid-5; any
	 * other code falls back to 320x50.
	 */
	static byte imgid = 0;

	float screenHeight;
	
	/**
	 * While true, requestFreshAd skips its parent and size checks.
	 */
	boolean isFirst = true;


	protected AdStatusListener statusListener;

	/**
	 * Text banner timer period in milliseconds, shared by all views; 0 disables the timer.
	 */
	private static int refreshIntervalMs;

	private static final String LOG_TAG = "Zentra SDK";

    static Handler handler = new Handler();

    /**
     * requestAd returns at once while this is false.
     */
    protected volatile boolean enabled = true;
    protected boolean loading;

    AdContentView adContent;

    boolean attached;

    /**
     * Registered only by initDisplay, on the text banner path.
     */
    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);

    private int textColor;
    private int backgroundColor;

    /**
     * At most one timer per view; updateRefreshTimer creates and cancels it while holding the lock
     * on this view.
     */
    private Timer refreshTimer;

    /**
     * Set by the colour constructor only: such a view runs the text path (AdRequestThread,
     * AdContentView), and getVisibility reports GONE while no content is shown.
     */
    private boolean textBanner;

    /**
     * Assigned only by the colour constructor.
     */
    private Context context = null;

    // for garbage collection
    @Override
	public final void finalize () {
        try {
            super.finalize();
        } catch (Throwable e) {
        }
        if (context != null)
        {
            try {
                // unregister the screen listener
                if (screenReceiver != null) {
                    context.unregisterReceiver (screenReceiver);
                }
                context = null;
                if (listener == null) {
                    return;
                }
                listener = null;
            } catch (Throwable e) {
            }
        }
    }
	

	protected static int getAdWidth() {
		return adWidth;
	}

	protected static void setAdWidth(int adWidth) {
		AdwoAdView.adWidth = adWidth;
	}

	protected static int getAdHeight() {
		return adHeight;
	}

	protected static void setAdHeight(int adHeight) {
		AdwoAdView.adHeight = adHeight;
	}


	/**
	 * Inputs 1, 2 and 3 map to fixed channel codes, and any other byte maps to 7. The result is
	 * stored globally in AdIds.
	 */
	public static void setAggChannelId(byte aggChannelId) {
		if (aggChannelId == 1) {
			AdIds.aggChannelId = 23;
		} else if (aggChannelId == 2) {
			AdIds.aggChannelId = 39;
		} else if (aggChannelId == 3) {
			AdIds.aggChannelId = 55;
		} else {
			AdIds.aggChannelId = 7;
		}
	}
	
	/**
	 * An interval is only accepted if it is not below AdSettings.refreshInterval, so the interval
	 * can only grow. With AdSettings.refreshInterval
	 * at 30, 20 is rejected and logged, while 60 raises it to 60. A value of 0 turns on single
	 * requests for good.
	 */
	public final void setRequestInterval(int interval) {
		if(interval == 0)
			isSingleRequest = true;
		// Example: with AdSettings.refreshInterval at 30, interval 0 turns on single requests and
		// is also logged as too short.
		if(AdSettings.refreshInterval <= interval){
			AdSettings.refreshInterval = interval;
		}else{
			Log.e("Adwo SDK", "The request interval you just set is too short, we have set the interval at " + AdSettings.refreshInterval);
		}
	}

    /**
     * Programmatic constructor of the text banner. Publisher id, test mode and refresh interval are
     * static and affect every ad view.
     */
    public AdwoAdView(Context context, String publisherId, int backgroundColor, int textColor, boolean p_isTestDevice, int refreshIntervalSeconds) {
        // This path does no permission or publisher-id check.
        super(context, null, 0);
        this.context = context;

        attached = false;

        setFocusable(true);
        setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Test mode can only be switched on here; false leaves the global flag as it is.
        if (p_isTestDevice) {
        	AdIds.setTesting(p_isTestDevice);
        }

        // adContent is still null, so these calls only store opaque copies of the colours.
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);

        // The int overload converts seconds to the static millisecond period the text banner timer
        // uses.
        setRefreshInterval(refreshIntervalSeconds);
        textBanner = true;

        AdIds.setPublisherId(publisherId);

        initDisplay(context);
    }

    /**
     * Works out the text banner size in dp from the screen pixels and listens for screen on and
     * off broadcasts.
     */
    private void initDisplay(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = this.getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        Log.i(LOG_TAG,"Version 2.2 width: "+displayMetrics.widthPixels+" height:"+displayMetrics.heightPixels+" density:"+displayMetrics.density);
        // determine size code
        AdIds.initDeviceInfo(context);
        imgid = (byte) AdIds.resolveImageId((int)screenWidth, (int)screenHeight, false);
    	// Example: imgid 7 reads AdSizes index 2; imgid 3 falls back to 320x50.
    	if (imgid < 5 || imgid > 9) {
    		adWidth = 320;
    		adHeight = 50;
    	} else {
    		adWidth = AdSizes.widths[imgid - 5];
    		adHeight = AdSizes.heights[imgid - 5];
    	}

        // setup a receiver to tell if screen is on
        IntentFilter screenStateFilter = new IntentFilter ("android.intent.action.SCREEN_ON");
        screenStateFilter.addAction ("android.intent.action.SCREEN_OFF");
        // Registered on the given context; finalize unregisters it through this.context, which the
        // colour constructor sets to the same context.
        context.registerReceiver (screenReceiver, screenStateFilter);
    }

	public AdwoAdView(Context c, String pid, boolean isTestMode ,int interval) {
		super(c, null, 0);
		AdIds.setPublisherId(pid);
		// Kept before checkPermission because that method validates givenPid. On refusal the
		// constructor returns with refused set, init is skipped, and requestFreshAd later returns
		// at once.
		givenPid = pid;
		if (!checkPermission(c))
			return;
		AdIds.userAgent = AdIds.getUserAgent(c);
		isOnScreen = false;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		if (isTestMode) {
			AdIds.setTesting(isTestMode);
		}
		// Can only raise the shared interval, and interval 0 switches on single requests.
		setRequestInterval(interval);
		init(c);
	}
	
	public AdwoAdView(Context c, String pid, boolean isTestMode){
		// Default request interval of 30 seconds.
		this(c, pid, isTestMode, 30);
	}
	
	/**
	 * givenPid stays null here, so checkPermission validates the manifest publisher id whenever no
	 * global one is set. The testing flag is read from the app's own resource namespace.
	 */
	public AdwoAdView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		if (!checkPermission(context))
		{
			return;
		}

		this.isOnScreen = false;
		this.setFocusable(true);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); // this view takes focus only if no child does
		this.setClickable(true);
		if (attrs != null){
			boolean testing =
				attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/"
					+ context.getPackageName(), "testing", false);
			if (testing)
			{
				AdIds.setTesting(testing);
			}
		}

		String pid = AdIds.readPublisherId(context);
		AdIds.setPublisherId(pid);
		AdIds.userAgent = AdIds.getUserAgent(context);

		this.init(context);
	}

	public AdwoAdView(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}

	/**
	 * Stores the display metrics in AdIds and sets the ad size in pixels. Example: density 1.5
	 * with the 320x50 fallback gives 480x75.
	 */
	private void init(final Context context)
	{
		AdIds.adwoKey = new AdwoKey(context);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		metrics = this.getResources().getDisplayMetrics();
		AdIds.displayWidth = metrics.widthPixels;
		AdIds.displayHeight = metrics.heightPixels;
		AdIds.displayDensity = metrics.density;
		screenHeight = AdIds.displayHeight;
        String sdkVer = "3.1";
        Log.i("Adwo SDK", "Version " + sdkVer + " width: " + metrics.widthPixels + " height:" + metrics.heightPixels + " density:"
            + metrics.density);
		AdIds.initDeviceInfo(context);
		imgid = AdIds.resolveImageId(AdIds.displayWidth, AdIds.displayHeight);
		if (imgid >= 5 && imgid <= 9)
		{
			AdwoAdView.setAdWidth((int) (AdSizes.widths[imgid - 5] * metrics.density));
			AdwoAdView.setAdHeight((int) (AdSizes.heights[imgid - 5] * metrics.density));	
		}else{
			AdwoAdView.setAdWidth((int) (320 * metrics.density));
			AdwoAdView.setAdHeight((int) (50 * metrics.density));
		}

		Log.e("Adwo SDK", "AdwoAdView initiating...");
	}

	/**
	 * Checks every requirement instead of stopping at the first gap, logging and toasting each
	 * one. INTERNET, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, the browser activity and a
	 * 32-character publisher id are required. The location and network-state permissions are
	 * optional and only set flags in AdIds. On failure, refused is set and false is returned.
	 */
	private boolean checkPermission(final Context context)
	{
		boolean permitted = true;
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
		{
			permitted = false;
			Log.e("Adwo SDK", "You must define permission : " + Manifest.permission.INTERNET);
			Toast.makeText(context, "You must define permission : " + Manifest.permission.INTERNET, Toast.LENGTH_SHORT).show();
		}
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
		{
			permitted = false;
			Log.e("Adwo SDK", "You must define permission : " + Manifest.permission.READ_PHONE_STATE);
			Toast.makeText(context, "You must define permission : " + Manifest.permission.READ_PHONE_STATE, Toast.LENGTH_SHORT).show();
		}
		if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
		{
			permitted = false;
			Log.e("Adwo SDK", "You must define permission : " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Toast.makeText(context, "You must define permission : " + Manifest.permission.WRITE_EXTERNAL_STORAGE, Toast.LENGTH_SHORT)
				.show();
		}

		// Either location permission alone enables location.
		if ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)
			|| (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED))
		{
			AdIds.locationEnabled = true;
			Log.e("Adwo SDK", "permission : " + "ACCESS_LOCATION defined.");
		}
		
		if ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED))
		{
			AdIds.networkStateEnabled = true;
			Log.e("Adwo SDK", "permission : " + "ACCESS_LOCATION defined.");
		}
		
		// The browser activity has to be declared in the app's own package; resolveActivity
		// returns null when the manifest lacks it.
		Intent browser = new Intent();
		browser.setClassName(context.getPackageName(), "com.calvidor.adsdk.AdwoAdBrowserActivity");
		if (context.getPackageManager().resolveActivity(browser, 0) == null)
		{
			permitted = false;
			Log.e("Adwo SDK", "You must define activity : " + "com.calvidor.adsdk.AdwoAdBrowserActivity.");
			Toast.makeText(context, "You must define activity : " + "com.calvidor.adsdk.AdwoAdBrowserActivity.", Toast.LENGTH_SHORT).show();
		}
		
		boolean validPID = true;
		// A PID given to the constructor must be 32 characters long as well.
		if (givenPid != null && givenPid.length() != 32)
		{
			validPID = false;
			Log.e("Adwo SDK", "Incorrect Adwo_PID. Should 32 [a-z,0-9] characters: " + givenPid);
			Toast.makeText(context, "Incorrect Adwo_PID: " + givenPid, Toast.LENGTH_SHORT).show();
		}
		// A global publisher id that is already set is not checked again; only the one read by
		// readPublisherId is checked.
		if (AdIds.publisherId == null)
		{
			String pid = AdIds.readPublisherId(context);
			
			if (pid == null || pid.length() != 32)
			{
				validPID = false;
				Log.e("Adwo SDK", "Incorrect Adwo_PID. Should 32 [a-z,0-9] characters: " + pid);
				Toast.makeText(context, "Incorrect Adwo_PID: " + pid, Toast.LENGTH_SHORT).show();
			}
		}

		if (!permitted || !validPID)
		{
			refused = true;
			return false;// not allow load ad.
		}
		return true;

	}


	/** *********** Timer to refresh the ad *******************/
	private static final int MSG_FETCH_AD = 100;

	/**
	 * Message codes posted to mHandler: MSG_FETCH_AD by the refresh cycle, MSG_DISMISS by
	 * onDismiss and LOCATION_SEARCH each time a refresh starts.
	 */
	private static final int MSG_DISMISS = 101;

	private static final int LOCATION_SEARCH = 102;

	Handler mHandler = new RefreshHandler(this);

	public final AdCallback getDetachedFromWindowListener() {
		return detachedFromWindowListener;
	}

	public final void setDetachedFromWindowListener(AdCallback detachedFromWindowListener) {
		this.detachedFromWindowListener = detachedFromWindowListener;
	}

	@Override
	public final void onDismiss() {
		// Posts a message rather than handling the dismissal on the caller's thread.
		mHandler.sendEmptyMessage(MSG_DISMISS);
	}
		
	/**
	 * Guards run in order: off screen, refused, then (after the first request) a parent must exist
	 * and both the parent and this view must be at least the ad size, then the rate limit. Only
	 * then is an AdFetchTask started. Example: with a 480x75 px ad size, a 320 px wide parent
	 * fails.
	 */
	protected final void requestFreshAd() {
		if (!isOnScreen) {
			return;
		}
		if (refused) {
			return;
		}
		if(!isFirst){
			ViewGroup vg = (ViewGroup) getParent();
			if ((vg == null)) {
				Log.e("Adwo SDK", "The Adview's parent view does not exist.");
				return;
			} else {
				if ((vg.getWidth() < getAdWidth())
						|| (vg.getHeight() < getAdHeight())
						|| (getWidth() < getAdWidth())
						|| (getHeight() < getAdHeight())) {
					Log.e("Adwo SDK",
							"The Adview's size is not correctly defined. Please make sure that the width of adview or its parent view equals or greater than "
									+ 320
									+ ", and hight of adview or its parent view equals or greater than "
									+ 50 + ".");
					return;
				}
			}
		}
		if(AdIds.isRateLimited()){
			Log.e("Adwo SDK",
					"The interval that this request from the last one is shorter than 5 seconds.In other word, ad requesting has been too frequent.");
			return;
		}
		new AdFetchTask(this).execute();
	}


	/** Checks whether an installed non-system app matches "package|version". */
	protected final boolean filterApps(final Context context, final String tracker)
	{
		// pkgName | versionId/versionName
		String[] packageAndVersion = null;
		int index = tracker.indexOf("|");
		if (index > 0)
		{
			packageAndVersion = new String[2];

			packageAndVersion[0] = tracker.substring(0, index).toLowerCase();
			packageAndVersion[1] = tracker.substring(index + 1, tracker.length()).toLowerCase();
		}
		else
		{
			return false;
		}

		boolean appfound = false;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		if (apps != null && apps.size() != 0)
		{
			List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();

			// put all user's apks to a list
			ApplicationInfo app = null;

			int size = apps.size();
			for (int i = 0; i < size; i++)
			{
				app = apps.get(i);
				// Apps carrying FLAG_SYSTEM are left out of the search.
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				{
					applist.add(app);
				}
			}

			Iterator<ApplicationInfo> it = applist.iterator();
			while (it.hasNext())
			{
				app = it.next();
				if (app.packageName.toLowerCase().equals(packageAndVersion[0]))
				{
					PackageInfo pi;
					try
					{
						pi = pm.getPackageInfo(app.packageName, 0);
						String version = pi.versionName == null ? String.valueOf(pi.versionCode) : pi.versionName;

						if (version.toLowerCase().equals(packageAndVersion[1]))
						{
							appfound = true;
						}
						else
						{
							appfound = false;
						}
						break;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// this exception should never happend when iterate
						// the installed apps list.
						appfound = false;
						break;
					}
				}
			}
		}
		return appfound;
	}
	

	/**  ************ Start refresh timer *************/

	protected final void setRefreshInterval(boolean stop) {
			// Stopping removes only queued fetch messages; an AdFetchTask already running carries
			// on.
			if (stop) {
				mHandler.removeMessages(MSG_FETCH_AD);
			} else {
				// Pending messages are removed first so only one refresh is queued. Seconds
				// become milliseconds, so 30 gives 30000.
				mHandler.removeMessages(MSG_FETCH_AD);
			
		        requestFreshAd();
		        // In single-request mode only the immediate request runs; LOCATION_SEARCH is still
		        // sent.
		        if(!isSingleRequest)
		        	mHandler.sendEmptyMessageDelayed(MSG_FETCH_AD,
				(AdSettings.refreshInterval * 1000));
		        mHandler.sendEmptyMessage(LOCATION_SEARCH);
			}

	}

	/** ****************  End Timer  *******************/


	/** ***************** Start Public Methodes  ****************/

	@Override
	public final void setVisibility(final int visibility)
	{
		// Setting the same visibility again returns before the children are touched.
		int oldVisibility = super.getVisibility();
		//return it, if visible state is no change.
		if(oldVisibility==visibility){
			return;
		}
		
		// Holds the same lock as setListener and setStatusListener.
		synchronized (this)
		{
			//setVisibility to all children views.
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				View item = getChildAt(i);
				item.setVisibility(visibility);
			}

			super.setVisibility(visibility);
			// Only INVISIBLE destroys the web ad and releases the text content; GONE just hides
			// them. removeAllViews also drops any other children once a web ad exists.
			if (visibility == View.INVISIBLE)
			{
				if (this.ad != null)
				{
					this.removeView(this.ad);
					this.ad.destroy();
					this.ad = null;
					this.removeAllViews();
				}
                if (adContent != null) {
                    adContent.stop();
                    removeView (adContent);
                    adContent.release();
                    adContent = null;
                }
			}
		}
	}


    /**
     * Reports GONE while a text banner has no content, regardless of the real visibility.
     */
    public final int getVisibility() {
        return (textBanner && adContent == null)
            ?   (View.GONE)
            :   (super.getVisibility());
    }

	public final void setListener(final AdListener listener)
	{
		// Holds the same lock as setVisibility, so a listener is not swapped halfway through a
		// visibility change.
		synchronized (this)
		{
			this.listener = listener;
		}
	}
	
	public final void setStatusListener(AdStatusListener statusListener) {
		synchronized (this) {
			this.statusListener = statusListener;
		}
	}
	
	protected final AdStatusListener getStatusListener() {
		return statusListener;
	}

	public final boolean hasAd()
	{
		// Counts only the web ad; text banner content is ignored.
		if (this.ad != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**  *************** Override Methodes  ****************/

	@Override
	protected final void onAttachedToWindow() {
        attached = true;
		// Must be set before the refresh, because requestFreshAd returns early when off screen.
		// The text banner refreshes by its timer instead.
		if (!textBanner) {
			isOnScreen = true;
			// Starts the fetch cycle right away instead of waiting for the first interval.
			setRefreshInterval(false);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		// Stops both modes: queued fetch messages are removed and the text timer is cancelled
		// before the detach callback runs.
		attached = false;
		isOnScreen = false;
		setRefreshInterval(true);
        // cancel any pending timer
        updateRefreshTimer (false);
		if(detachedFromWindowListener != null){
			detachedFromWindowListener.invoke();
		}
		super.onDetachedFromWindow();
	}

	/** ************** Start Animation Methodes  **************/

	final void applyFadeIn(final AdWebView newAd)
	{
		// The new ad becomes current even while off screen; the 166 ms fade (1000/6) runs only on
		// screen and animates this whole view.
		this.ad = newAd;

		if (this.isOnScreen)
		{
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(1000 / 6);
			fadeInAnimation.startNow();
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());
			startAnimation(fadeInAnimation);
		}
	}


	/**
	 * Turns this view from 0 to -90 degrees about its centre for 500 ms, then
	 * AdAnimationEndListener gets the new ad and the same axis. Example: width 480 gives centre x
	 * 240 and depth -192.
	 */
	final void applyRotation(final AdWebView newAd)
	{
		// Hide the new ad until the flip has run
		newAd.setVisibility(View.GONE);
		// Flip around the center of this view
		float centerX = getWidth() / 2.0f;
		float centerY = getHeight() / 2.0f;
		float zDepth = this.ANIMATION_Z_DEPTH_PERCENTAGE * getWidth();
		// Index 0 or 1, so only the first two RotationAxis values are ever picked.
		RotationAxis slot = RotationAxis.values()[(int) (Math.random() * 2)];
		CameraFlipAnimation flipAnimation =
			new CameraFlipAnimation(0.0f, -90.0f, centerX, centerY, 0.0f, 0.0f, zDepth, true, slot);
		flipAnimation.setDuration(ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.setAnimationListener(new AdAnimationEndListener(this, newAd, slot));
		startAnimation(flipAnimation);
	}


    /**
     * Text banner: called from the refresh timer thread. Each call starts one background request
     * and is skipped when disabled or not visible.
     */
    protected final void requestAd() {
        if (!enabled) {
            return;
        }

        // super.getVisibility is used because the override reports GONE while a text banner has no
        // content, which would block the first request.
        if (super.getVisibility() != View.VISIBLE) {
            Log.w (LOG_TAG, "You have set ads view invisible.  " +
                "You must call ads view.setVisibility(View.VISIBLE).");
            return;
        }

        // fetch an ad in the background
        AdRequestThread loader = new AdRequestThread(this);
        loader.start();
    }

    private static void setRefreshInterval(int seconds) {

        // non-positive values disable refreshing, out-of-range values are only warned about
        if (seconds <= 0) {
            seconds = 0;
        } else if (seconds < 20) {
            AdIds.log("Fresh ads Interval(" + seconds +
                ") seconds must be >= " + 20);
        } else if (seconds > 600) {
            AdIds.log("Fresh ads Interval(" + seconds +
                ") seconds must be <= " + 600);
        }

        // Example: 45 gives 45000; -5 becomes 0, which disables the timer.
        refreshIntervalMs = seconds * 1000;
    }


	/**
	 * Starts a timer only when visible with a positive period and none is running; RefreshTask
	 * runs at once (delay 0) and then each period. Otherwise any running timer is cancelled.
	 */
	private void updateRefreshTimer(boolean isVisible) {
        synchronized (this) {
            if (isVisible && refreshIntervalMs > 0) {
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    refreshTimer.schedule (new RefreshTask(this), 0, refreshIntervalMs);
                }
            } else if (!isVisible || refreshIntervalMs == 0) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
            else if (super.getVisibility() == View.INVISIBLE) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
        }
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only the text banner runs the timer.
        if (!textBanner) {
            return;
        }
        // VISIBLE starts the timer; GONE and INVISIBLE cancel it.
        if (visibility == View.GONE) {
            updateRefreshTimer(false);
        } else if (visibility == View.VISIBLE){
            updateRefreshTimer(true);
        } else if (visibility == View.INVISIBLE) {
            updateRefreshTimer(false);
        }
    }


    // reset ads parameters
    private void setTextColor(int textColor) {
        // The OR with 0xFF000000 makes the stored colour opaque: 0x336699 becomes 0xFF336699.
        // adContent gets the raw value.
        this.textColor = 0xFF000000 | textColor;
        if (adContent != null) {
            adContent.setTextColor(textColor);
        }
        invalidate();
    }

    protected final int getTextColor() {
        return textColor;
    }

    @Override
    public final void setBackgroundColor(int backgroundColor) {
        // Stored opaque the same way as the text colour; adContent gets the raw value.
        this.backgroundColor = 0xFF000000 | backgroundColor;
        if (adContent != null) {
            adContent.setBackgroundColor(backgroundColor);
        }
        invalidate();
    }

    protected final int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    protected final void onMeasure (int widthSpec, int heightSpec) {
        super.onMeasure (widthSpec, heightSpec);
        // The text banner's height always comes from the selected ad size; width follows the
        // parent's measure.
        if (textBanner) {
            // adHeight is used as pixels here: the dp value 50 from initDisplay's fallback gives a
            // 50 px tall view.
            setMeasuredDimension (getMeasuredWidth(), adHeight);
        }
    }
}
