/*
 * Base for pixel filters that reduce colors or grays. On top of RGBImageFilter it adds a filterRGB
 * without coordinates and bulk conversion of 16-bit and 32-bit byte buffers into ARGB ints.
 * createFilter picks the implementation.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import java.awt.image.RGBImageFilter;

public abstract class Filter extends RGBImageFilter
{
    public abstract int filterRGB(int pixel);

    public abstract void filterPixelsToDestination16(byte[] pixels, int pixelsLen, int[] buffer, int gl2DWidth);
    
    public abstract void filterPixelsToDestination32(byte[] pixels, int pixelsLen, int[] buffer, int gl2DWidth);
    
    /**
     * Color needs at least 8 colors, one bit per channel, and gray needs at least 2. Below those
     * counts a NullFilter is returned, which keeps full color, so the result is never null.
     */
    public static Filter createFilter(boolean color, int numColors, boolean dithering) {
        Filter filter = null;
        if (color) {
            if (numColors >= 8) {
                if (dithering) {
                    filter = new DitheringColorFilter(numColors);
                } else {
                    filter = new LimitedColorFilter(numColors);
                }
            }
        }
        else {
            if (numColors >= 2) {
                if (dithering) {
                    filter = new DitheringGrayscaleFilter(numColors);
                } else {
                    filter = new GrayscaleFilter(numColors);
                }
            }
        }
        if (filter == null) {
            filter = new NullFilter();
        }
        return filter;
    }

}
