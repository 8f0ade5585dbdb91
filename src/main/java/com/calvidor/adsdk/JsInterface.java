/*
 * Object registered as the web page's script bridge; it declares no methods, and its constructor
 * ignores the owner.
 */
package com.calvidor.adsdk;

final class JsInterface {

	JsInterface(final WebAdLayout owner) {

	}
}
