package com.calvidor.adsdk;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * Ads view, requests fresh ads periodically.
 *
 */
public final class AdwoAdView extends RelativeLayout {

    /**
     * Static and written by initDisplay, so every view shares the size from the most recently
     * created one.
     */
    private static int adWidth;
    private static int adHeight;

	static byte sizeCode = 0;

	/**
	 * Static and shared by all views; 0 means no periodic refresh.
	 */
	private static int refreshIntervalMs;

	private static final String LOG_TAG = "Zentra SDK";

    static Handler handler = new Handler();

    /**
     * Read from timer threads, hence volatile.
     */
    protected volatile boolean enabled = true;
    protected boolean loading;

    AdContentView adContent;

    boolean attached;

    private ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);

    private int textColor;
    private int backgroundColor;

    private Timer refreshTimer;

    /**
     * Both constructors set this to true, so getVisibility reports GONE while no content is shown.
     */
    private boolean visibilityGuard;

    private Context context = null;

    AdListener adListener;

    // for garbage collection
    @Override
	public final void finalize () {
        // Unregisters the screen receiver when the view is collected; any failure is swallowed.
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
                if (adListener == null) {
                    return;
                }
                adListener = null;
            } catch (Throwable e) {
            }
        }
    }

	// size of the ad area for the detected screen
	protected static int getAdWidth()
	{
		return adWidth;
	}

	protected static int getAdHeight()
	{
		return adHeight;
	}

    /**
     * Programmatic constructor. Publisher id, test mode and refresh interval are static and affect
     * every ad view.
     */
    public AdwoAdView(Context context, String publisherId, int backgroundColor, int textColor, boolean p_isTestDevice, int refreshIntervalSeconds) {
        super(context, null, 0);
        this.context = context;

        attached = false;

        setFocusable(true);
        setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Test mode is only ever switched on here, never off.
        if (p_isTestDevice) {
        	AdFetcher.setTestMode(p_isTestDevice);
        }

        setTextColor(textColor);
        setBackgroundColor(backgroundColor);

        setRefreshInterval(refreshIntervalSeconds);
        visibilityGuard = true;

        AdFetcher.setPublisherId(publisherId);

        initDisplay(context);
    }

    private void initDisplay(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = this.getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;
        Log.i(LOG_TAG,"Version 2.2 width: "+displayMetrics.widthPixels+" height:"+displayMetrics.heightPixels+" density:"+displayMetrics.density);
        // determine size code
        AdFetcher.init(context);
        sizeCode = AdFetcher.selectSizeCode((int)screenWidth, (int)screenHeight, false);
    	// Size codes 5 to 9 map to AdSizes entries 0 to 4, e.g. code 7 reads entry 2. Any other
    	// code falls back to 320x50.
    	if (sizeCode < 5 || sizeCode > 9) {
    		adWidth = 320;
    		adHeight = 50;
    	} else {
    		adWidth = AdSizes.widths[sizeCode - 5];
    		adHeight = AdSizes.heights[sizeCode - 5];
    	}

        // setup a receiver to tell if screen is on
        IntentFilter screenStateFilter = new IntentFilter ("android.intent.action.SCREEN_ON");
        screenStateFilter.addAction ("android.intent.action.SCREEN_OFF");
        // Registered once per view; finalize unregisters it.
        context.registerReceiver (screenReceiver, screenStateFilter);
    }

	/**
	 * Delegates to the three-argument constructor, which already stores the context.
	 */
	public AdwoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
		this.context = context;
	}

    public AdwoAdView(Context p_context, AttributeSet attrs,
			int defStyle) {
		super(p_context, attrs, defStyle);

		context = p_context;
		attached = false;

        setFocusable(true);
        setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        int textColor = Color.WHITE;
        int backgroundColor = Color.TRANSPARENT;
        int refreshIntervalSeconds = 30;
        String p_pid = "";
        boolean p_isTestDevice = false;

        // retrieve isTestDevice
        if (null != attrs) {
            // Custom attributes are read from the app's own package namespace.
            String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName ();
            p_isTestDevice = attrs.getAttributeBooleanValue (namespace, "testing", false);
            if(p_isTestDevice) {
            	AdFetcher.setTestMode(p_isTestDevice);
            }

            // retrieve textColor
            textColor = attrs.getAttributeUnsignedIntValue (namespace, "textColor", Color.WHITE);

            // retrieve backgroundColor
            backgroundColor = attrs.getAttributeUnsignedIntValue (namespace, "backgroundColor", Color.TRANSPARENT);

            // retrieve refreshInterval
            refreshIntervalSeconds = attrs.getAttributeIntValue (namespace, "refreshInterval", 30);
            // The interval changes only when attributes exist; otherwise the previous static value
            // stays.
            setRefreshInterval (refreshIntervalSeconds);
        }
        visibilityGuard = true;
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);

        // The publisher id is looked up from the context rather than read from the layout.
        p_pid = AdFetcher.getPublisherId(p_context);
        AdFetcher.setPublisherId(p_pid);

        initDisplay(context);
	}

    /**
     * Called from the refresh timer thread. Each call starts one background request and is skipped
     * when disabled or not visible.
     */
    protected final void requestAd() {
        if (!enabled) {
            return;
        }

        // Uses the raw visibility, not the overridden getVisibility, which reports GONE while
        // empty.
        if (super.getVisibility() != View.VISIBLE) {
            Log.w (LOG_TAG, "You have set ads view invisible.  " +
                "You must call ads view.setVisibility(View.VISIBLE).");
            return;
        }

        // fetch an ad in the background
        AdRequestThread loader = new AdRequestThread(this);
        loader.start();
    }



    ///////////////////////////////////////////////////////////////////////////
    // Set the ads refresh interval

    private static void setRefreshInterval(int seconds) {

        // non-positive values disable refreshing, out-of-range values are only warned about
        if (seconds <= 0) {
            // Non-positive input disables refresh. Values outside 20 to 600 are only warned about
            // and still used, e.g. 10 gives 10000 ms.
            seconds = 0;
        } else if (seconds < 20) {
            AdFetcher.logWarning("Fresh ads Interval(" + seconds +
                ") seconds must be >= " + 20);
        } else if (seconds > 600) {
            AdFetcher.logWarning("Fresh ads Interval(" + seconds +
                ") seconds must be <= " + 600);
        }

        refreshIntervalMs = seconds * 1000;
    }


	/**
	 * Starts the timer when shown with a positive interval and cancels it otherwise. A delay of 0
	 * makes the first request run at once.
	 */
	private void updateRefreshTimer(boolean isVisible) {
        synchronized (this) {
            if (isVisible && refreshIntervalMs > 0) {
                // An existing timer is kept, so repeated VISIBLE events do not stack timers.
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
        // The stored value is forced opaque, e.g. 0x00FF0000 becomes 0xFFFF0000, while the content
        // receives the value as passed.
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
    public final void setVisibility(int visibility) {
        // Setting the same value is a no-op, so the children are not touched again.
        int oldVisibility = super.getVisibility();
        if (oldVisibility == visibility) {
            return;
        }

        synchronized (this) {
            // Children follow the container's visibility.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt (i);
                child.setVisibility (visibility);
            }
            super.setVisibility (visibility);

            // Only INVISIBLE releases the current content; GONE keeps it.
            if (visibility == View.INVISIBLE) {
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
     * Reports GONE while no content is present, regardless of the real visibility.
     */
    public final int getVisibility() {
        return (visibilityGuard && adContent == null)
            ?   (View.GONE)
            :   (super.getVisibility());
    }


    public final void setListener(AdListener listener) {
        synchronized (this) {
            adListener = listener;
        }
    }

    @Override
    protected final void onMeasure (int widthSpec, int heightSpec) {
        super.onMeasure (widthSpec, heightSpec);
        // Height always comes from the selected ad size; width follows the parent's measure.
        setMeasuredDimension (getMeasuredWidth(), adHeight);
    }

    @Override
    protected final void onAttachedToWindow() {
        // attached gates the fade-in in AdContentSwapper.
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Detaching also cancels the refresh timer.
        attached = false;

        // cancel any pending timer
        updateRefreshTimer (false);

        super.onDetachedFromWindow();
    }
}
