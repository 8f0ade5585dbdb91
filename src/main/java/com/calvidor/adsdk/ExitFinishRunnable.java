/*
 * Posted after the exit shrink starts; it calls display on the overlay's ad data, so that data
 * must be non-null.
 */
package com.calvidor.adsdk;

final class ExitFinishRunnable implements Runnable {

    private ExitClickListener exitClick;

    ExitFinishRunnable(ExitClickListener exitClick) {
        this.exitClick = exitClick;
    }

    public final void run() {
        // show the fetched ad data again
        exitClick.overlay.adData.display();
    }

}
