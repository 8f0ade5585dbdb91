/*
 * Adds no behaviour of its own: the focus request at the end of the animation is inherited as it
 * stands.
 */
package com.calvidor.adsdk;

/**
 * Ends the "bottomtotop" transition of the browser layout: the page slid in from the bottom and now
 * takes the focus, as at the end of the "toptobottom" one.
 */
final class SlideUpAnimationListener extends SlideDownAnimationListener {

	SlideUpAnimationListener(WebAdLayout owner) {
		super(owner);
	}

}
