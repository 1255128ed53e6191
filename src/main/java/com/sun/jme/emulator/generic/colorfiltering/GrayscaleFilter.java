/*
 * Maps pixels to a limited set of gray levels without dithering. A single 256-entry table, built
 * once, turns each pixel's rounded luma into an evenly spaced gray, which is written to all three
 * channels. Pixel position plays no part.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import org.apache.log4j.Logger;

/**
 * Limits the number of grayscale colors in an set of 32BPP data.
 *
 */
final class GrayscaleFilter extends Filter
{
    public static final Logger LOGGER = Logger.getLogger(GrayscaleFilter.class);

    // table to convert from an 8-bit value to another 8-bit value
    private final int[] cConvTable8;

    GrayscaleFilter(int numColors)
    {
        // Uses the same rounding as the dithering variant: 100 colors gives 64 levels, and counts
        // above 256 are capped.
        int numLevels = 1 << ColorConversionUtil.logBase2(numColors);
        if (numLevels > 256) {
            numLevels = 256;
        }

        cConvTable8 = ColorConversionUtil.createConversionTable(256, numLevels);
        LOGGER.debug("Created GrayscaleFilter for " + numLevels + " colors");
    }

    @Override
    public int filterRGB(int x, int y, int argb)
    {
        return filterRGB(argb);
    }

    @Override
    public int filterRGB(int argb)
    {
        int r = (argb & 0xFF0000) >> 16;
        int g = (argb & 0xFF00) >> 8;
        int b = (argb & 0xFF);
        // The luma weights sum to 65536, so adding 32768 before the shift rounds to the nearest
        // index in 0..255.
        int c = cConvTable8[(19595 * r + 38470 * g + 7471 * b + 32768) >>> 16];
        return (argb & 0xFF000000) | (c << 16) | (c << 8) | c;
    }
    
    @Override
    public void filterPixelsToDestination16(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int j = 0;
        // Walks every 2-byte little-endian RGB565 pixel up to pixelsLen without regard to row
        // width, so gl2DWidth plays no part here.
        for (int i = 0; i < pixelsLen; i += 2) {
            final int pixel = (int)((pixels[i + 1] & 0xFF) << 8 | (pixels[i] & 0xFF));
            final int b = pixel & 0x1F;
            final int g = pixel >> 5 & 0x3F;
            final int r = pixel >> 11 & 0x1F;
            // The weights are prescaled by 255/31 and 255/63, so 5- and 6-bit channels land on the
            // same 0..255 luma scale.
            final int c = this.cConvTable8[(161187 * r + 155710 * g + 61456 * b + 32768) >>> 16];
            buffer[j] = (0xFF << 24 | c << 16 | c << 8 | c);
            ++j;
        }
    }
    
    @Override
    public void filterPixelsToDestination32(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int j = 0;
        // Reads four bytes per pixel as blue, green, red and an ignored byte; output alpha is
        // opaque.
        for (int i = 0; i < pixelsLen; i += 4) {
            final int b = pixels[i + 0] & 0xFF;
            final int g = pixels[i + 1] & 0xFF;
            final int r = pixels[i + 2] & 0xFF;
            final int c = this.cConvTable8[(19595 * r + 38470 * g + 7471 * b + 32768) >>> 16];
            buffer[j] = (0xFF << 24 | c << 16 | c << 8 | c);
            ++j;
        }
    }
    
}
