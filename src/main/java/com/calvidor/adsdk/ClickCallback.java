/*
 * Callback pair that brackets a click's network lookup before any follow-up activity launches.
 */
package com.calvidor.adsdk;

interface ClickCallback {
    public void onClickStart();
    public void onClickEnd();
}
