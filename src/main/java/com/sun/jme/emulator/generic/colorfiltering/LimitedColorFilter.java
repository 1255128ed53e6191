/*
 * Reduces pixels to a fixed palette without dithering. The constructor splits log2 of the color
 * count into red, green and blue bit depths. It then builds tables mapping each 8-, 5- or 6-bit
 * channel value straight to its reduced level on a 0..255 scale. The filter methods only unpack
 * channels, index the tables and repack.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import org.apache.log4j.Logger;

/**
 * Limits the number of colors in an set of 32BPP data.
 */
final class LimitedColorFilter extends Filter
{
    public static final Logger LOGGER = Logger.getLogger(LimitedColorFilter.class);

    // tables to convert from an 8-bit value to another 8-bit value
    private final int[] rConvTable8;
    private final int[] gConvTable8;
    private final int[] bConvTable8;

    // tables to convert from 5, 6, and 5 bits to 8 bits, respectively
    private final int[] rConvTable5;
    private final int[] gConvTable6;
    private final int[] bConvTable5;

    LimitedColorFilter(int numColors)
    {
        int totalBits = ColorConversionUtil.logBase2(numColors);
        // give the extra bit (if it exists) to red first, then green
        int rBits = (totalBits / 3) + ((totalBits % 3) > 1 ? 1 : 0);
        // For 16 colors this gives 1, 2 and 1 bits. For 512 colors it gives 3 bits each, so 8
        // levels per channel.
        int gBits = (totalBits / 3) + ((totalBits % 3) > 0 ? 1 : 0);
        int bBits = totalBits / 3;

        int numRLevels = 1 << rBits;
        int numGLevels = 1 << gBits;
        int numBLevels = 1 << bBits;

        // With 2 levels, the 8-bit tables send 0..127 to 0 and 128..255 to 255.
        rConvTable8 = ColorConversionUtil.createConversionTable(256, numRLevels);
        gConvTable8 = ColorConversionUtil.createConversionTable(256, numGLevels);
        bConvTable8 = ColorConversionUtil.createConversionTable(256, numBLevels);

        rConvTable5 = ColorConversionUtil.createConversionTable(32, numRLevels);
        gConvTable6 = ColorConversionUtil.createConversionTable(64, numGLevels);
        bConvTable5 = ColorConversionUtil.createConversionTable(32, numBLevels);
        LOGGER.debug("Created LimitedColorFilter for " + numColors + " colors");
    }

    @Override
    public int filterRGB(int x, int y, int argb)
    {
        // Position is ignored because no dithering is done.
        return filterRGB(argb);
    }

    @Override
    public int filterRGB(int argb)
    {
        // Alpha is carried through unchanged, unlike the buffer methods, which force it opaque.
        int a = argb & 0xFF000000;
        int r = rConvTable8[(argb & 0xFF0000) >> 16];
        int g = gConvTable8[(argb & 0xFF00) >> 8];
        int b = bConvTable8[argb & 0xFF];
        return a | (r << 16) | (g << 8) | b;
    }
    
    @Override
    public void filterPixelsToDestination16(byte[] pixels, int pixelsLen, int[] buffer, int gl2DWidth) {
        int j = 0;
        // Converts every 2-byte little-endian RGB565 pixel up to pixelsLen, ignoring gl2DWidth.
        // Red is bits 11 to 15, green bits 5 to 10 and blue bits 0 to 4.
        for (int i = 0; i < pixelsLen; i += 2) {
            final int pixel = (int)((pixels[i + 1] & 0xFF) << 8 | (pixels[i] & 0xFF));
            buffer[j] = (0xFF << 24 | this.rConvTable5[pixel >> 11 & 0x1F] << 16 | this.gConvTable6[pixel >> 5 & 0x3F] << 8 | this.bConvTable5[pixel & 0x1F]);
            ++j;
        }
    }
    
    @Override
    public void filterPixelsToDestination32(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int j = 0;
        // Bytes are read as blue, green, red and an ignored fourth byte.
        for (int i = 0; i < pixelsLen; i += 4) {
            final int b = pixels[i + 0] & 0xFF;
            final int g = pixels[i + 1] & 0xFF;
            final int r = pixels[i + 2] & 0xFF;
            buffer[j] = (0xFF << 24 | this.rConvTable8[r] << 16 | this.gConvTable8[g] << 8 | this.bConvTable8[b]);
            ++j;
        }
    }
    
}
