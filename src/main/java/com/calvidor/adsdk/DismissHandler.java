/*
 * Closes a SplashPopup when message 101 arrives on this handler's thread, then calls the popup's
 * dismiss listener. SplashWebViewClient sends that message, either delayed after the page loads or
 * at once on a load error.
 */
package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;

final class DismissHandler extends Handler {
    
    private SplashPopup splashView;
    
    DismissHandler(SplashPopup splashView) {
        this.splashView = splashView;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        switch (msg.what) {
            // The only message code SplashWebViewClient sends.
            case 101:
                try {
                    if (splashView != null) {
                        splashView.popupWindow.dismiss();
                    }
                    
                    // If register dismiss listener
                    if (splashView.dismissListener != null) {
                        splashView.dismissListener.onDismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                break;
            default:
                break;
        }
    }
}
