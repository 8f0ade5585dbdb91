/*
 * Axes a flip can rotate about; AdContentSwapper picks only X or Y.
 */
package com.calvidor.adsdk;

enum RotationAxis {

    X, Y, Z;

}
