/*
 * Checks Filter.createFilter for several colour settings and the pixel each filter makes from an
 * ARGB int.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The screen's colour filters: which filter a device's colours give, and what it makes of a pixel.
 */
public class FilterTest {
    @Test
    public void aFullColourDeviceKeepsItsPixels() {
        // Both settings here give filters that return the pixel unchanged.
        assertEquals(0xFF123456, Filter.createFilter(true, 4, false).filterRGB(0xFF123456));
        assertEquals(0xFF123456, Filter.createFilter(false, 1, false).filterRGB(0xFF123456));
    }

    @Test
    public void eightColoursTakeTheNearestLevelOfEachChannel() {
        // Alpha 0x80 is kept; red E0 and green A0 go up to FF, and blue 20 goes down to 00.
        assertEquals(0x80FFFF00, Filter.createFilter(true, 8, false).filterRGB(0x80E0A020));
    }

    @Test
    public void twoGreysMakeBlackOrWhiteByBrightness() {
        Filter filter = Filter.createFilter(false, 2, false);
        assertEquals(0xFFFFFFFF, filter.filterRGB(0xFFE0E0E0));
        assertEquals(0xFF000000, filter.filterRGB(0xFF202020));
        assertEquals(0xFF000000, filter.filterRGB(0xFF0000FF));
        // Pure green turns white while pure blue turns black, so the brightness weighs green above
        // blue.
        assertEquals(0xFFFFFFFF, filter.filterRGB(0xFF00FF00));
    }
}
