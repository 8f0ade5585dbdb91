/*
 * Wraps a PopupWindow anchored to a view and places it next to that view on screen. The
 * constructor installs a touch interceptor that consumes every touch, then calls the init hook,
 * which subclasses may override; when it runs, subclass fields are not yet assigned. A caller must
 * set contentView before show. show sizes the popup to its content, centers it horizontally on the
 * screen and puts it above the anchor, or below when the content is taller than the space above.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Basic popup class.
 *
 */
class AnchoredPopup {

    /**
     * Anchor view.
     */
    protected final View anchor;

    /**
     * Popup window.
     */
    final PopupWindow popupWindow;

    /**
     * Content of current view.
     */
    View contentView;

    /**
     * The background of current view.
     */
    private Drawable background = null;

    /**
     * Window Manager instance.
     */
    private final WindowManager windowManager;

    /**
     * Constructor.
     */
    protected AnchoredPopup(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());
        // ConsumeTouchListener always returns true, so each touch reaching the popup window is
        // taken by the interceptor.
        popupWindow.setTouchInterceptor(new ConsumeTouchListener(this));

        windowManager = (WindowManager) this.anchor.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Runs after anchor, popupWindow and windowManager are set, so an overriding init can use
        // them.
        init();
    }

    /**
     * Initialize popup.
     */
    protected void init() {

    }

    /**
     * Show popup window.
     */
    public final void show(boolean isShownOnTop) {

        if (contentView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
        // The caller's choice only picks the animation style; the position is decided further
        // down.
        if (isShownOnTop) {
            popupWindow.setAnimationStyle(2131099650);
        } else {
            popupWindow.setAnimationStyle(2131099649);
        }

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        // The measured size drives placement, so it must be taken after the content is set and
        // before the position is computed.
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final int contentViewHeight = contentView.getMeasuredHeight();
        final int contentViewWidth = contentView.getMeasuredWidth();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // For example, a 720 px wide screen and 600 px wide content give xPos 60.
        int xPos = (screenWidth - contentViewWidth) / 2;

        // show below the anchor when there is no room above it
        int yPos = anchorRect.top - contentViewHeight;
        // For example, an anchor top of 100 and content 150 high gives 150 > 100, so yPos becomes
        // the anchor's bottom and the on-top animation style replaces the one chosen above.
        if (contentViewHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
            popupWindow
                    .setAnimationStyle(2131099650);
        }

        popupWindow.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
