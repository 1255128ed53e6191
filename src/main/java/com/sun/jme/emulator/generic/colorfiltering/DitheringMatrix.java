package com.sun.jme.emulator.generic.colorfiltering;

/**
 * Provides information about a dithering matrix.
 *
 */
public interface DitheringMatrix
{

    /** Returns the elements of the dithering matrix. */
    public int[] getElements();

    /** Returns the denominator of the dithering matrix. */
    public int getDenominator();

    /** Returns the width of the dithering matrix. */
    public int getWidth();

    /** Returns the height of the dithering matrix. */
    public int getHeight();

}
