package com.calvidor.adsdk;

/**
 * Listener a host may register on an ad view for its status.
 */
public interface AdStatusListener {
}
