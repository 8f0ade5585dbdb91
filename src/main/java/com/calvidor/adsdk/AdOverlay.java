/*
 * Full-screen overlay for text ads: a dimmed backdrop with one centred AdContentView and an exit
 * button over its top-right corner. The constructor sets up device info, the publisher id and the
 * image id, then starts a background fetch that sets adData and calls show. show rebuilds the
 * content on the UI thread, reposting itself through uiHandler when called from another thread.
 * The exit button's shrink animation ends in onAnimationEnd, which makes the content clickable
 * again. The static hostContext follows the overlay's attachment and is cleared on detach.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interstitial of the text SDK. The host creates it in an activity, hands in a close handler and
 * shows it as (part of) the activity's content. The overlay fetches a type-3 ad in the background
 * and shows it over a dimmed backdrop: a tap on the backdrop calls the handler's close(), the exit
 * button shrinks the ad and shows it again, and without an ad the handler's fail() is called (on
 * the fetching thread) and the activity finishes.
 */
public final class AdOverlay extends RelativeLayout implements AnimationListener {

    /**
     * Implemented by the host.
     */
    public interface CloseCallback {
        /** The user closed the overlay. */
        void close();

        /** No ad could be fetched; the activity is finished right after. */
        void fail();
    }

    /**
     * Anchor for the exit button's ALIGN_TOP and ALIGN_RIGHT rules.
     */
    private static final int CONTENT_ID = 0x4F01;

    /**
     * Image id (size code) sent with the overlay's requests, from the screen size.
     */
    static int imageId;

    /**
     * The activity of the last overlay created; ExitClickListener stops its service.
     */
    static Context hostContext;

    /**
     * Set by the fetch; show returns without drawing while it is null.
     */
    AdItem adData;

    CloseCallback closeHandler;

    /**
     * Replaced on each show; the old one is stopped and released first.
     */
    AdContentView contentView;

    Button exitButton;

    /**
     * Its listener is this overlay, which is why onAnimationEnd checks its identity.
     */
    Animation shrinkAnimation;

    /**
     * Bound to the main looper, so show can be called from any thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public AdOverlay(Activity activity, CloseCallback closeHandler) {
        super(activity);
        hostContext = activity;
        this.closeHandler = closeHandler;

        // Black at alpha 0xB0 over the host's content.
        setBackgroundColor(0xB0000000);
        setClickable(true);
        setOnClickListener(new CloseClickListener(this));

        // Device info goes first: resolveImageId below reads the display size it fills in.
        AdIds.initDeviceInfo(activity);
        // An id already set in code wins over the Adwo_PID meta-data.
        if (AdIds.publisherId == null) {
            String pid = AdIds.readPublisherId(activity);
            if (pid != null) {
                AdIds.setPublisherId(pid);
            }
        }
        imageId = AdIds.resolveImageId(AdIds.displayWidth, AdIds.displayHeight);

        // shrinks to the centre; ExitClickListener sets its duration and repeats
        shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setAnimationListener(this);

        // the fetch blocks on the network, so it runs on its own thread
        new Thread(new AdFetchRunnable(this, activity)).start();
    }

    /**
     * Shows adData; called by AdFetchRunnable from any thread, the views are built on the UI
     * thread.
     */
    final void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new ShowRunnable());
            return;
        }
        if (adData == null) {
            return;
        }
        // The old content is stopped before removal, so a late image or click report cannot touch
        // it; release then drops its bitmap.
        if (contentView != null) {
            contentView.stop();
            removeView(contentView);
            contentView.release();
        }
        if (exitButton != null) {
            removeView(exitButton);
        }

        Context context = getContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 screen gives width 972 and height min(1152, 972) = 972, a square
        // that AdContentView lays out in its tall form.
        int width = (int) (metrics.widthPixels * 0.9f);
        int height = Math.min((int) (metrics.heightPixels * 0.6f), width);

        contentView = new AdContentView(adData, context, width, height, metrics.density);
        contentView.setId(CONTENT_ID);
        contentView.setBackgroundColor(0xFF202020);
        contentView.applyTextColor(Color.WHITE);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(width, height);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(contentView, contentParams);
        // Called after addView: it sets the text and image and starts the image download.
        contentView.prepare();

        exitButton = new Button(context);
        // try-with-resources closes the asset stream; a missing icon leaves a button labelled "X".
        try (InputStream icon = context.getAssets().open("adwo_x.png")) {
            exitButton.setBackgroundDrawable(Drawable.createFromStream(icon, "adwo_x.png"));
        } catch (IOException e) {
            exitButton.setText("X");
        }
        exitButton.setOnClickListener(new ExitClickListener(this));
        // A 30 dp square, e.g. 90 px at density 3.
        int buttonSize = (int) (30 * metrics.density);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonParams.addRule(RelativeLayout.ALIGN_TOP, CONTENT_ID);
        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, CONTENT_ID);
        addView(exitButton, buttonParams);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300L);
        // The 300 ms fade-in is registered without a listener, so it never reaches onAnimationEnd.
        contentView.startAnimation(fadeIn);
    }

    public final void onAnimationStart(Animation animation) { }

    /**
     * The shrinking started by the exit button is over: the ad shows again, clickable, with its
     * exit button.
     */
    public final void onAnimationEnd(Animation animation) {
        // The null check covers a shrink ending after the content was removed or when no ad was
        // shown.
        if (animation != shrinkAnimation || contentView == null) {
            return;
        }
        contentView.setClickable(true);
        if (exitButton != null) {
            exitButton.setVisibility(VISIBLE);
        }
    }

    public final void onAnimationRepeat(Animation animation) { }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The most recently attached overlay becomes the one whose context ExitClickListener uses.
        hostContext = getContext();
    }

    @Override
    protected final void onDetachedFromWindow() {
        if (contentView != null) {
            // Stopping the content keeps a late image or click from updating a detached view.
            contentView.stop();
        }
        // the static reference must not keep a finished activity
        if (hostContext == getContext()) {
            hostContext = null;
        }
        super.onDetachedFromWindow();
    }

    private final class ShowRunnable implements Runnable {
        public final void run() {
            show();
        }
    }

}
