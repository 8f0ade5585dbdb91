/*
 * Shows one text ad as an image, text and caption inside a RelativeLayout, choosing a side-by-side
 * or stacked layout from the given size. The constructor binds the AdItem to this view; prepare
 * shows the text and starts a one-time background image download. stop and release end updates
 * from late downloads or clicks. A click starts a ClickThread, which reports back through
 * onClickStart and onClickEnd. ImageTask carries the work to and from the worker thread, posting
 * back to the UI thread through View.post.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Content of the text banner (and of the AdOverlay): the ad's image, its text and its caption in
 * the given colours. A wide view puts the image left of the text; a tall one puts it above. A click
 * hands the ad to a ClickThread, which reports its start and end back through ClickCallback.
 */
final class AdContentView extends RelativeLayout implements ClickCallback {

    /**
     * Ids used only by the RelativeLayout rules among this view's own children.
     */
    private static final int IMAGE_ID = 1;
    private static final int TEXT_ID = 2;

    /**
     * The constructor writes view and callback back into it, so the ad refers to the most recently
     * built content view.
     */
    private final AdItem ad;

    private final ImageView imageView;
    private final TextView textView;
    private final TextView captionView;

    /**
     * Downloaded once per content view; prepare shows it again without a new download.
     */
    private volatile Bitmap image;
    /**
     * Once set, the image is never requested again by this view, even when the download failed.
     */
    private boolean imageRequested;

    private int textColor = 0xFFFFFFFF;

    /**
     * Set by stop and release: a late image or click report no longer touches the view.
     */
    private volatile boolean stopped;

    /**
     * True from a click until ClickThread reports its end; clicks in between are ignored.
     */
    private volatile boolean clicking;
    private volatile long clickStarted;

    /**
     * width and height are in pixels; density scales the padding.
     */
    AdContentView(AdItem ad, Context context, int width, int height, float density) {
        super(context);
        this.ad = ad;
        // The ad now reports its clicks to this view through the ClickCallback methods.
        ad.view = this;
        ad.callback = this;
        // ClickThread starts its activity from the ad's context.
        if (ad.context == null) {
            ad.context = context;
        }

        setClickable(true);
        setFocusable(true);

        // Example: density 2 gives 8 px of padding on every side.
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding, padding);
        // Clamped to 1 so a view smaller than its padding still gets positive sizes.
        int innerHeight = Math.max(1, height - 2 * padding);
        int innerWidth = Math.max(1, width - 2 * padding);
        // Tall means the height exceeds half the width. Example: 640 x 100 is wide (200 is not
        // above 640); the overlay's 972 x 972 is tall.
        boolean tall = height * 2 > width;

        imageView = new ImageView(context);
        imageView.setId(IMAGE_ID);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(GONE);

        textView = new TextView(context);
        textView.setId(TEXT_ID);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        captionView = new TextView(context);
        captionView.setSingleLine(true);
        captionView.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams imageParams;
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (tall) {
            // image above, text under it, caption at the bottom
            float lineHeight = Math.min(innerWidth / 12f, 24 * density);
            // The image takes what four lines leave: 948 - 4 * 72 = 660 px of height in the
            // example above.
            imageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (innerHeight - 4 * lineHeight));
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            textParams.addRule(RelativeLayout.BELOW, IMAGE_ID);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setMaxLines(2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineHeight * 0.8f);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lineHeight * 0.6f);
        } else {
            // image left, text right of it, caption under the text
            imageParams = new RelativeLayout.LayoutParams(innerHeight, innerHeight);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageParams.rightMargin = padding;
            textParams.addRule(RelativeLayout.RIGHT_OF, IMAGE_ID);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            textView.setMaxLines(2);
            // Sizes follow the inner height: 84 px gives 26.88 px text and 20.16 px caption.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, innerHeight * 0.32f);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, innerHeight * 0.24f);
        }
        addView(imageView, imageParams);
        addView(textView, textParams);
        addView(captionView, captionParams);

        // Colour and text are applied here so the view is complete before prepare is called.
        applyTextColor(textColor);
        showText();
    }

    final AdItem getAdData() {
        return ad;
    }

    /**
     * Shows the ad's text and caption again and its image; the image is downloaded once, in the
     * background. Runs on the UI thread.
     */
    final void prepare() {
        // Clears the flag that stop set, so a stopped view can be shown again.
        stopped = false;
        showText();
        // A downloaded image is reused; otherwise a download starts only once and only for a
        // non-empty URL.
        if (image != null) {
            showImage();
        } else if (!imageRequested && ad.imageUrl != null && ad.imageUrl.length() > 0) {
            imageRequested = true;
            new Thread(new ImageTask(ImageTask.LOAD)).start();
        }
    }

    /**
     * Stops updates from a pending download or click; the views keep what they show.
     */
    final void stop() {
        stopped = true;
        // Clearing clicking lets a new click start as soon as the view is prepared again.
        clicking = false;
        clearAnimation();
    }

    /**
     * Called once the view is removed: drops the image.
     */
    final void release() {
        stop();
        // image is nulled before recycling so a later showImage finds nothing to draw.
        imageView.setImageDrawable(null);
        Bitmap bitmap = image;
        image = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Text and caption colour; the caption is drawn slightly translucent.
     */
    final void applyTextColor(int color) {
        textColor = color;
        textView.setTextColor(color);
        // The caption keeps the colour's RGB and gets alpha 0xB0: white becomes 0xB0FFFFFF.
        captionView.setTextColor((color & 0x00FFFFFF) | 0xB0000000);
    }

    final void setTextColor(int color) {
        applyTextColor(color);
        // Unlike applyTextColor, this also redraws the view that is already on screen.
        invalidate();
    }

    /**
     * Touch, trackball and Enter all end here while the view is clickable.
     */
    @Override
    public final boolean performClick() {
        // The base call still runs any click listener and accessibility event before the filter
        // below.
        super.performClick();
        long now = System.currentTimeMillis();
        // A click that never reported its end blocks no longer than two timeouts.
        if (stopped || ad.clickUrl == null || (clicking && now - clickStarted < 2L * AdSizes.TIMEOUT)) {
            return true;
        }
        // Set before the thread starts, so a second click during the start is ignored.
        clicking = true;
        clickStarted = now;
        new ClickThread(ad).start();
        return true;
    }

    /**
     * From the ClickThread: the view dims while the click is followed.
     */
    public final void onClickStart() {
        // Called on the ClickThread; post moves the alpha change to the UI thread.
        post(new ImageTask(ImageTask.CLICK_STATE));
    }

    public final void onClickEnd() {
        // Cleared before posting, so CLICK_STATE restores full alpha.
        clicking = false;
        post(new ImageTask(ImageTask.CLICK_STATE));
    }

    private void showText() {
        // A null text shows as empty.
        textView.setText(ad.text != null ? ad.text : "");
        if (ad.caption != null && ad.caption.length() > 0) {
            captionView.setText(ad.caption);
            captionView.setVisibility(VISIBLE);
        } else {
            captionView.setVisibility(GONE);
        }
    }

    private void showImage() {
        Bitmap bitmap = image;
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(VISIBLE);
        }
    }

    /**
     * LOAD downloads the image on a worker thread and posts SHOW; SHOW and CLICK_STATE run on the
     * UI thread.
     */
    private final class ImageTask implements Runnable {
        static final int LOAD = 0;
        static final int SHOW = 1;
        static final int CLICK_STATE = 2;

        private final int step;

        ImageTask(int step) {
            this.step = step;
        }

        public final void run() {
            switch (step) {
            case LOAD:
                Bitmap bitmap = null;
                try {
                    bitmap = AdUtils.loadBitmap(ad.imageUrl);
                } catch (Exception e) {
                    AdIds.log("Could not load the ad image " + ad.imageUrl);
                }
                if (bitmap != null) {
                    // Stored before SHOW is posted, so SHOW and a later prepare find it.
                    image = bitmap;
                    post(new ImageTask(SHOW));
                }
                break;
            case SHOW:
                // A stopped view skips the display but keeps the bitmap for the next prepare.
                if (!stopped) {
                    showImage();
                }
                break;
            case CLICK_STATE:
                // Alpha 0.6 while a click is being followed, 1.0 otherwise or once stopped.
                setAlpha(clicking && !stopped ? 0.6f : 1.0f);
                break;
            }
        }
    }

}
