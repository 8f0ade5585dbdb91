package com.calvidor.adsdk;

import android.content.Context;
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
import java.util.List;

public final class AdwoAdView extends RelativeLayout {

	private static final int ANIMATION_DURATION = 500;


	private volatile boolean isOnScreen;

	/**
	 * Static, so every AdwoAdView shares the size set by the last init.
	 */
	private static int adWidth;
	private static int adHeight;
	
	volatile boolean isSingleRequest = false;

	r ad;
	AdListener listener;
	

	private static final float ANIMATION_Z_DEPTH_PERCENTAGE = -0.4f;

	static byte imgid = 0;

	private float screenHeight;
	
	boolean isFirst = true;


	protected AdStatusListener statusListener;
	

	protected final int getAdWidth() {
		return adWidth;
	}

	protected final void setAdWidth(int adWidth) {
		AdwoAdView.adWidth = adWidth;
	}

	protected final int getAdHeight() {
		return adHeight;
	}

	protected final void setAdHeight(int adHeight) {
		AdwoAdView.adHeight = adHeight;
	}


	/**
	 * Values 1 to 3 each set their own value, and any other byte falls back to the default.
	 */
	public static void setAggChannelId(byte aggChannelId) {
		if (aggChannelId == 1) {
			C.l = 23;
		} else if (aggChannelId == 2) {
			C.l = 39;
		} else if (aggChannelId == 3) {
			C.l = 55;
		} else {
			C.l = 7;
		}
	}
	
	/**
	 * An interval is only accepted if it is not below U.c, so the interval can only grow. With U.c
	 * at 30, 20 is rejected and logged, while 60 raises it to 60. A value of 0 turns on single
	 * requests for good.
	 */
	public final void setRequestInterval(int interval) {
		if(interval == 0)
			isSingleRequest = true;
		if(U.c <= interval){
			U.c = interval;
		}else{
			Log.e("Adwo SDK", "The request interval you just set is too short, we have set the interval at " + U.c);
		}
	}

	public AdwoAdView(Context c, String aid, boolean isTestMode ,int interval) {
		super(c, null, 0);
		C.a(aid);
		// If a permission is missing, construction stops before init and no ad size is set.
		if (!checkPermission(c))
			return;
		C.t = U.a(c);
		isOnScreen = false;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		if (isTestMode) {
			C.a(isTestMode);
		}
		setRequestInterval(interval);
		init(c);
	}
	
	public AdwoAdView(Context c, String aid, boolean isTestMode){
		// Defaults to a 30 second interval.
		this(c, aid, isTestMode, 30);
	}
	
	public AdwoAdView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		if (!checkPermission(c))
			return;
		isOnScreen = false;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		// The "testing" attribute is read from the app's own package namespace.
		String ns = "http://schemas.android.com/apk/res/"
				+ c.getPackageName();
		if (attrs != null) {
			boolean isTestMode = attrs.getAttributeBooleanValue(ns, "testing",
					false);
			if (isTestMode) {
				C.a(isTestMode);
			}
		}
		String aid = C.a(c);
		C.a(aid);
		C.t = U.a(c);
		init(c);
	}

	public AdwoAdView(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}

	private void init(Context c) {
		C.s = AdwoKey.a(c);
		DisplayMetrics metrics = new DisplayMetrics();
		metrics = getResources().getDisplayMetrics();
		C.q = metrics.widthPixels;
		C.p = metrics.heightPixels;
		C.r = metrics.density;
		screenHeight = C.p;

		Log.i("Adwo SDK", "Version 3.1" + " width: " + metrics.widthPixels
				+ " height:" + metrics.heightPixels + " density:"
				+ metrics.density);
		C.c(c);
		imgid = C.a(C.q, C.p);
		// Only ids 5 to 9 index M.f and M.g, offset by 5. Other ids fall back to 320x50dp, for
		// example 640x100 at density 2.
		if (imgid < 5 || imgid > 9) {
			setAdWidth((int) (320 * metrics.density));
			setAdHeight((int) (50 * metrics.density));
		} else {
			setAdWidth((int) (M.f[(imgid - 5)] * metrics.density));
			setAdHeight((int) (M.g[(imgid - 5)] * metrics.density));
		}
		Log.e("Adwo SDK", "AdwoAdView initiating...");
	}

	private boolean checkPermission(Context c) {
		boolean success = true;
		// -1 is the denied result. Every missing permission is reported, not only the first.
		if (c.checkCallingOrSelfPermission("android.permission.INTERNET") == -1) {
			success = false;
			Log.e("Adwo SDK", "You must define permission : "
					+ "android.permission.INTERNET");
			Toast.makeText(c,
					"You must define permission : " + "android.permission.INTERNET",
					Toast.LENGTH_SHORT).show();
		}

		if (c.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == -1) {
			success = false;
			Log.e("Adwo SDK", "You must define permission : "
					+ "android.permission.READ_PHONE_STATE");
			Toast.makeText(
					c,
					"You must define permission : "
							+ "android.permission.READ_PHONE_STATE",
					Toast.LENGTH_SHORT).show();
		}

		if (c.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
			success = false;
			Log.e("Adwo SDK", "You must define permission : "
					+ "android.permission.WRITE_EXTERNAL_STORAGE");
			Toast.makeText(
					c,
					"You must define permission : "
							+ "android.permission.WRITE_EXTERNAL_STORAGE",
					Toast.LENGTH_SHORT).show();
		}

		// This permission is optional. It only sets C.z.
		if (c.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != -1) {
			C.z = true;
			Log.e("Adwo SDK", "permission : "
					+ "PERMISSION_ACCESS_NETWORK_STATE" + " defined.");
		}

		// The PID is checked only when C.a is null. It must be 32 characters long.
		if (C.a == null) {
			String aid = C.a(c);
			if ((aid == null) || (aid.length() != 32)) {
				success = false;
				Log.e("Adwo SDK",
						"Incorrect Adwo_PID. Should 32 [a-z,0-9] characters: "
								+ aid);
			}
		}
		if ((!success)) {
			return false;
		} else {
			return true;
		}
	}


	/** *********** Timer to refresh the ad *******************/
	private static final int MSG_FETCH_AD = 100;

	Handler mHandler = new D(this);
		
	protected final void requestFreshAd() {
		if (!isOnScreen) {
			return;
		}
		if(!isFirst){
			ViewGroup vg = (ViewGroup) getParent();
			if ((vg == null)) {
				Log.e("Adwo SDK", "The Adview's parent view does not exist.");
				return;
			} else {
				// The first request skips the size check because the view may not be laid out yet.
				// Later requests need the parent and this view to be at least the ad size.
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
		if(C.a()){
			Log.e("Adwo SDK",
					"The interval that this request from the last one is shorter than 5 seconds.In other word, ad requesting has been too frequent.");
			return;
		}
		new E(this).execute();
	}


	/** Checks whether an installed non-system app matches "package|version". */
	protected final boolean filterApps(Context c,String a) {
		String pkn ;
		String vcn;
		String pkvc;
		// Expects "package|version", compared case-insensitively. A missing separator, or one at
		// index 0, gives false. Only non-system apps are checked, and the first matching package
		// decides. A null versionName falls back to versionCode.
		int s = a.indexOf("|");
		if (s > 0) {
			pkn = a.substring(0, s).toLowerCase();
			vcn = a.substring(s + 1, a.length()).toLowerCase();
		} else {
			return false;
		}

		PackageManager pManager = c.getPackageManager();
		List<ApplicationInfo> packages = pManager.getInstalledApplications(0);
		if (packages == null || packages.size() == 0) {
			return false;
		} else {
			List<ApplicationInfo> packages1 = new ArrayList<ApplicationInfo>();
			int size = packages.size();
			for (int i = 0; i < size; i++) {
				ApplicationInfo item = packages.get(i);
				if ((item.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					packages1.add(item);
				}
			}
			for (ApplicationInfo packageInfo : packages1) {
				String s1 = packageInfo.packageName;
				if (s1.toLowerCase().equals(pkn)) {
					PackageInfo pkInfo;
					try {
						pkInfo = pManager.getPackageInfo(s1, 0);
					} catch (NameNotFoundException e) {
						return false;
					}
					pkvc = pkInfo.versionName;
					if (pkvc == null) {
						pkvc = String.valueOf(pkInfo.versionCode);
					}
					pkvc = pkvc.toLowerCase();
					return pkvc.equals(vcn);
				}
			}
		}
		return false;
	}
	

	/**  ************ Start refresh timer *************/

	protected final void setRefreshInterval(boolean stop) {
			if (stop) {
				mHandler.removeMessages(MSG_FETCH_AD);
			} else {
				// Pending messages are removed first so only one refresh is queued. U.c seconds
				// become milliseconds, so 30 gives 30000.
				mHandler.removeMessages(MSG_FETCH_AD);
			
		        requestFreshAd();
		        if(!isSingleRequest)
		        	mHandler.sendEmptyMessageDelayed(MSG_FETCH_AD,
				(U.c * 1000));
			}

	}

	/** ****************  End Timer  *******************/


	/** ***************** Start Public Methodes  ****************/

	@Override
	public final void setVisibility(int visibility) {
		int oldVisibility = super.getVisibility();
		// Does nothing when the visibility is unchanged.
		if (oldVisibility == visibility)
			return;
		synchronized (this) {
			int count = getChildCount();
			for (int index = 0; index < count; index++) {
				View mView = getChildAt(index);
				mView.setVisibility(visibility);
			}
			super.setVisibility(visibility);
			// Only INVISIBLE destroys the current ad. GONE keeps it.
			if (visibility == INVISIBLE) {
				if (ad != null) {
					removeView(ad);
					ad.destroy();
					ad = null;
					removeAllViews();
				}
			}
		}
	}


	@Override
	public final int getVisibility() {
		return super.getVisibility();
	}

	public final void setListener(AdListener listener) {
		synchronized (this) {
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

	public final boolean hasAd() {
		if (ad != null)
			return true;
		return false;
	}


	/**  *************** Override Methodes  ****************/

	@Override
	protected final void onAttachedToWindow() {
		// Must be set before the refresh, because requestFreshAd returns early when off screen.
		isOnScreen = true;
		setRefreshInterval(false);
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		isOnScreen = false;
		setRefreshInterval(true);
		super.onDetachedFromWindow();
	}

	/** ************** Start Animation Methodes  **************/

	final void applyFadeIn(final r nextAd) {
		// The ad is stored even when off screen. The fade runs only while on screen.
		this.ad = nextAd;
		if (isOnScreen) {

			// Fade-in the current ad
			AlphaAnimation fadingAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadingAnimation.setDuration(166);
			fadingAnimation.startNow();
			fadingAnimation.setFillAfter(true);
			fadingAnimation.setInterpolator(new AccelerateInterpolator());
			startAnimation(fadingAnimation);
		}
	}


	final void applyRotation(final r nextAd) {
		// The next ad stays hidden until the listener H takes over.
		nextAd.setVisibility(View.GONE);
		float centerX = getWidth() / 2.0f;
		float centerY = getHeight() / 2.0f;
		// Depth scales with width, so 320px gives -128.
		float zDepth = ANIMATION_Z_DEPTH_PERCENTAGE * getWidth();
		
		// Randomly pick X or Y axis for rotation
		int a = (int) (2.0 * Math.random());
		K rotationDirection = K.values()[a];
			

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final W rotate =
				new W(0, -90, centerX, centerY,
						0, 0, zDepth, true, rotationDirection);
		rotate.setDuration(ANIMATION_DURATION);
		rotate.setFillAfter(true);
		rotate.setInterpolator(new AccelerateInterpolator());


		rotate.setAnimationListener(new H(this, nextAd,
				rotationDirection));

		startAnimation(rotate);
	}

}
