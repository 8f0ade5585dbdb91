package com.calvidor.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * Banner view. It asks for an ad when attached and re-asks every 12 s while attached, subject to
 * the size check and rate limit in requestFreshAd.
 */
public final class AdwoAdView extends RelativeLayout implements AdDismissListener
{
	private static final int ANIMATION_DURATION = 500;
	private static final float ANIMATION_Z_DEPTH_PERCENTAGE = -0.4f;
	// display area (not necessarily the physical screen size, as banners can
	// only fill part of the screen)
	private static int adWidth;
	/**
	 * Static, so every AdwoAdView shares one size and the latest init sets it.
	 */
	private static int adHeight;

	// current resolved image id
	static byte imgid = 0;
	/**
	 * The listener that receives notifications from this AdWoAdView.
	 */
	AdListener listener;

	private volatile boolean isOnScreen;

	/**
	 * most recently received ad.
	 */
	AdWebView ad;

	boolean requestingFreshAd;
	
	Handler uiThreadHandler = new Handler();
	
	float screenHeight;
	private AdCallback detachedFromWindowListener;

	/**
	 * Cleared by AdFetchTask once a new ad is built; until then requestFreshAd skips the size
	 * check.
	 */
	boolean isFirst = true ;
	protected static int getAdWidth() {
		return adWidth;
	}

	protected static void setAdWidth(int adwidth) {
		adWidth = adwidth;
	}

	protected static int getAdHeight() {
		return adHeight;
	}

	protected static void setAdHeight(int adheight) {
		adHeight = adheight;
	}
	/**
	 * for aggchannelId
	 */
	public static void setAggChannelId(byte id){
		if (id==1) {
			AdIds.aggChannelId = 22;
			return;
		}
		if (id==2) {
			AdIds.aggChannelId = 38;
			return;
		}
		if (id==3) {
			AdIds.aggChannelId = 54;
			return;
		}
		// Any id other than 1, 2 or 3 gets 6.
		AdIds.aggChannelId = 6; // default
	}

	public AdwoAdView(final Context context, final String pid, final boolean test)
	{
		super(context, (AttributeSet) null, 0);
		// Set before checkPermission so its publisher id check sees it and does not fall back to
		// the manifest value.
		AdIds.setPublisherId(pid);
		if (!checkPermission(context))
		{
			// When a check fails, init is skipped: no key, display metrics or ad size are set for
			// this view.
			return;
		}
		this.isOnScreen = false;
		this.setFocusable(true);
		this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); // this view takes focus only if no child does
		this.setClickable(true);
		if (test)
		{
			// Testing is only ever switched on here, never off.
			AdIds.setTesting(test);
		}
		this.init(context);
	}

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

		// Set after checkPermission, which read the id itself if none was set yet.
		String pid = AdIds.readPublisherId(context);
		AdIds.setPublisherId(pid);

		this.init(context);
	}

	public AdwoAdView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	private void init(final Context context)
	{
		AdIds.adwoKey = new AdwoKey(context);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		metrics = this.getResources().getDisplayMetrics();
		AdIds.displayWidth = metrics.widthPixels;
		AdIds.displayHeight = metrics.heightPixels;
		AdIds.displayDensity = metrics.density;
		screenHeight = AdIds.displayHeight;
        String sdkVer = "2.6";
        Log.i("Adwo SDK", "Version " + sdkVer + " width: " + metrics.widthPixels + " height:" + metrics.heightPixels + " density:"
            + metrics.density);
		AdIds.initDeviceInfo(context);
		imgid = AdIds.resolveImageId(AdIds.displayWidth, AdIds.displayHeight);
		if (imgid >= 5 && imgid <= 9)
		{
			// imgid 5..9 maps to index 0..4. Sizes are in dp and scaled by density, e.g. the
			// 320x50 fallback at density 1.5 gives 480x75 px.
			AdwoAdView.setAdWidth((int) (AdSizes.widths[imgid - 5] * metrics.density));
			AdwoAdView.setAdHeight((int) (AdSizes.heights[imgid - 5] * metrics.density));	
		}else{
			AdwoAdView.setAdWidth((int) (320 * metrics.density));
			AdwoAdView.setAdHeight((int) (50 * metrics.density));
		}

		Log.e("Adwo SDK", "AdwoAdView initiating...");
	}
	
	
	private boolean checkPermission(final Context context)
	{
		boolean permitted = true;
		// Every required item is checked, not just the first, so each missing one is logged and
		// toasted.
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

		// Location and network state are optional: they only switch features on and never make the
		// check fail.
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
		
		Intent browser = new Intent();
		browser.setClassName(context.getPackageName(), "com.calvidor.adsdk.AdwoAdBrowserActivity");
		// The browser activity must be declared in this app's manifest, or no ad may load.
		if (context.getPackageManager().resolveActivity(browser, 0) == null)
		{
			permitted = false;
			Log.e("Adwo SDK", "You must define activity : " + "com.calvidor.adsdk.AdwoAdBrowserActivity.");
			Toast.makeText(context, "You must define activity : " + "com.calvidor.adsdk.AdwoAdBrowserActivity.", Toast.LENGTH_SHORT).show();
		}
		
		boolean validPID = true;
		// The id is validated only when none was set; it must be 32 characters long.
		if (AdIds.publisherId == null)
		{
			String pid = AdIds.readPublisherId(context);
			
			if (pid == null || pid.length() != 32)
			{
				validPID = false;
				Log.e("Adwo SDK", "Incorrect Adwo_PID. Should 32 [a-z,0-9] characters: " + pid);
			}
		}

		if (!permitted || !validPID)
		{
			return false;// not allow load ad.
		}
		return true;

	}
	public final AdCallback getDetachedFromWindowListener() {
		return detachedFromWindowListener;
	}
	public final void setDetachedFromWindowListener(AdCallback detachedFromWindowListener) {
		this.detachedFromWindowListener = detachedFromWindowListener;
	}
	
	protected final void requestFreshAd()
	{
		// Nothing is requested while detached.
		if (!this.isOnScreen){
			return;}
		if(!isFirst){
			ViewGroup parent = (ViewGroup) this.getParent();
			//To judge whether size of adview or its parent's size is correctly setted;
			if(parent.getWidth() < this.getAdWidth() || parent.getHeight() < this.getAdHeight()
					||this.getWidth() < this.getAdWidth() || this.getHeight() < this.getAdHeight()){
				Log.e("Adwo SDK", "The Adview's size is not correctly defined. " +"Please make sure that the width of parent view or adview is equals or greater than 320. " +
						"and hight of parent view and adview is equals or greater than 50.");
			return;
				}}
		
		// Requests closer together than the rate limit are dropped, not queued.
		if (AdIds.isRateLimited())
		{
			Log.e("Adwo SDK", "The period of time that this request from the last one is shorter than 5 seconds.");
			return;
		}
		new AdFetchTask(this).execute(new Void[0]);
	}

	/**
	 * Checks whether a user-installed app matches the given
	 * "package|version" pair.
	 */
	protected final boolean filterApps(final Context context, final String adpkg)
	{
		// pkgName | versionId/versionName
		String[] pkgitem = null;
		int index = adpkg.indexOf("|");
		// A missing separator or one at position 0 gives false, e.g. "com.foo|1.2" splits into
		// "com.foo" and "1.2".
		if (index > 0)
		{
			pkgitem = new String[2];

			pkgitem[0] = adpkg.substring(0, index).toLowerCase();
			pkgitem[1] = adpkg.substring(index + 1, adpkg.length()).toLowerCase();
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
				// Only non-system apps are compared.
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				{
					applist.add(app);
				}
			}

			Iterator<ApplicationInfo> it = applist.iterator();
			while (it.hasNext())
			{
				app = it.next();
				// Compared case-insensitively; the search stops at the first package match,
				// whatever its version.
				if (app.packageName.toLowerCase().equals(pkgitem[0]))
				{
					PackageInfo pi;
					try
					{
						pi = pm.getPackageInfo(app.packageName, 0);
						// When versionName is null, versionCode is compared as text, e.g. 12 as
						// "12".
						String version = pi.versionName == null ? String.valueOf(pi.versionCode) : pi.versionName;

						if (version.toLowerCase().equals(pkgitem[1]))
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

	/**
	 * pause resume task.
	 * 
	 * @param pause
	 *           boolean pause or resume the refresh task.
	 * */
	protected final void setRefreshInterval(final boolean pause)
	{
		if (pause)
		{
			mHandler.removeMessages(AdwoAdView.MSG_FETCH_AD);
		}
		else
		{
			// Pending fetches are removed first so that repeated resumes leave only one fetch
			// chain.
			mHandler.removeMessages(AdwoAdView.MSG_FETCH_AD);
			long startAt = 1000 * 12;

			mHandler.sendEmptyMessageDelayed(AdwoAdView.MSG_FETCH_AD, startAt);
			mHandler.sendEmptyMessage(AdwoAdView.LOCATION_SEARCH);
		}

	}

	/**
	 * These values must match the literal cases in RefreshHandler.
	 */
	private static final int MSG_FETCH_AD = 100;

	private static final int MSG_DISMISS = 101;

	private static final int LOCATION_SEARCH = 102;

	private Handler mHandler = new RefreshHandler(this);

	@Override
	public final void onDismiss()
	{
		// The view is made visible again through the handler, not directly.
		mHandler.sendEmptyMessage(AdwoAdView.MSG_DISMISS);
	}
	
	@Override
	public final void setVisibility(final int visibility)
	{
		int oldVisibility = super.getVisibility();
		//return it, if visible state is no change.
		if(oldVisibility==visibility){
			// An unchanged state does nothing, so the ad is not destroyed twice.
			return;
		}
		
		synchronized (this)
		{
			//setVisibility to all children views.
			int sub = getChildCount();
			for (int i = 0; i < sub; i++)
			{
				View item = getChildAt(i);
				item.setVisibility(visibility);
			}

			super.setVisibility(visibility);
			// Only INVISIBLE drops and destroys the current ad; GONE keeps it.
			if (visibility == View.INVISIBLE)
			{
				if (this.ad != null)
				{
					this.removeView(this.ad);
					this.ad.destroy();
					this.ad = null;
					this.removeAllViews();
				}
			}
		}
	}
	
	@Override 
	public final int getVisibility(){
		return super.getVisibility();
	}

	public final void setListener(final AdListener listener)
	{
		synchronized (this)
		{
			this.listener = listener;
		}
	}

	public final boolean hasAd()
	{
		if (this.ad != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected final void onAttachedToWindow()
	{
		// Set before requestFreshAd, which returns early while this is false.
		this.isOnScreen = true;
		this.requestFreshAd();
		this.setRefreshInterval(false);

		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow()
	{
		// Cleared first so that fetch messages still queued do nothing.
		this.isOnScreen = false;
		
		this.setRefreshInterval(true);
		if(detachedFromWindowListener != null){
			detachedFromWindowListener.invoke();
		}
		super.onDetachedFromWindow();
	}
	// called after new ad is downloaded, but must be called on the UI thread.
	final void applyFadeIn(final AdWebView newAd)
	{
		// The ad is recorded even when off screen; only the fade is skipped.
		this.ad = newAd;

		if (this.isOnScreen)
		{
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
			// Integer division: 166 ms.
			fadeInAnimation.setDuration(1000 / 6);
			fadeInAnimation.startNow();
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());
			startAnimation(fadeInAnimation);
		}
	}

	// called after new ad is downloaded, but must be called on the UI thread.
	final void applyRotation(final AdWebView newAd)
	{
		// Hide the new ad until the flip has run
		newAd.setVisibility(View.GONE);
		// Flip around the center of this view
		float centerX = getWidth() / 2.0f;
		float centerY = getHeight() / 2.0f;
		// e.g. a 320 px wide view gives a depth of -128.
		float zDepth = this.ANIMATION_Z_DEPTH_PERCENTAGE * getWidth();
		// Index 0 or 1, so only the first two AdSlot values are ever picked.
		AdSlot slot = AdSlot.values()[(int) (Math.random() * 2)];
		CameraFlipAnimation flipAnimation =
			new CameraFlipAnimation(0.0f, -90.0f, centerX, centerY, 0.0f, 0.0f, zDepth, true, slot);
		flipAnimation.setDuration(ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.setAnimationListener(new AdAnimationEndListener(this, newAd, slot));
		startAnimation(flipAnimation);
	}
}
