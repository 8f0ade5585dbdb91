package com.calvidor.adsdk;

/**
 * Simple callback interface.
 *
 */
interface AdCallback {

    /**
     * Invoke.
     */
    void invoke();
}
