/*
 * Reduces ARGB ints, RGB565 buffers and 4-byte BGRX buffers to a limited palette with ordered
 * dithering. The constructor splits log2 of the color count into per-channel bit depths. For every
 * element of the shared 4x4 matrix, it precomputes tables from 8-bit and from 5- or 6-bit channel
 * values to reduced levels on a 0..255 scale. A pixel's position picks a matrix element through
 * calcDitheringIndex, and that index selects the table row. Without a position, the element
 * nearest half the denominator is used.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import org.apache.log4j.Logger;

/**
 * Limits the number of colors in an set of 32BPP data and supports dithering.
 */
final class DitheringColorFilter extends Filter
{
    public static final Logger LOGGER = Logger.getLogger(DitheringColorFilter.class);

    /**
     * The masks and shift assume the matrix width and height are powers of two, so that x & mask
     * equals x modulo the width.
     */
    private final int ditheringWidthMask;
    private final int ditheringHeightMask;
    private final int ditheringWidthBits;
    /**
     * With the 4x4 matrix, q 17 gives a midpoint of 8, which the element at index 13 matches
     * exactly.
     */
    private final int ditheringMidIndex;

    // tables to convert from an 8-bit value to another 8-bit value
    private final int[][] rConvTable8;
    private final int[][] gConvTable8;
    private final int[][] bConvTable8;

    // tables to convert from 5, 6, and 5 bits to 8 bits, respectively
    private final int[][] rConvTable5;
    private final int[][] gConvTable6;
    private final int[][] bConvTable5;

    DitheringColorFilter(int numColors)
    {
        int totalBits = ColorConversionUtil.logBase2(numColors);
        // give the extra bit (if it exists) to red first, then green
        int rBits = (totalBits / 3) + ((totalBits % 3) > 1 ? 1 : 0);
        // With 4 total bits only green gets the extra bit (1, 2, 1 bits). With 8 bits, red and
        // green both get one (3, 3, 2 bits, giving 8, 8 and 4 levels).
        int gBits = (totalBits / 3) + ((totalBits % 3) > 0 ? 1 : 0);
        int bBits = totalBits / 3;

        int numRLevels = 1 << rBits;
        int numGLevels = 1 << gBits;
        int numBLevels = 1 << bBits;

        DitheringMatrix matrix = FourByFourMatrix.getInstance();
        final int[] mx = matrix.getElements();
        final int q = matrix.getDenominator();
        ditheringHeightMask = matrix.getHeight() - 1;
        int width = matrix.getWidth();
        ditheringWidthMask = width - 1;
        ditheringWidthBits = ColorConversionUtil.logBase2(width);

        ditheringMidIndex = ColorConversionUtil.midOffset(mx, q);

        // Each table set has one row per matrix element and is indexed [ditheringIndex][channel
        // value].
        rConvTable8 = ColorConversionUtil.createConversionTable(256, numRLevels, mx, q);
        gConvTable8 = ColorConversionUtil.createConversionTable(256, numGLevels, mx, q);
        bConvTable8 = ColorConversionUtil.createConversionTable(256, numBLevels, mx, q);

        rConvTable5 = ColorConversionUtil.createConversionTable(32, numRLevels, mx, q);
        gConvTable6 = ColorConversionUtil.createConversionTable(64, numGLevels, mx, q);
        bConvTable5 = ColorConversionUtil.createConversionTable(32, numBLevels, mx, q);
        LOGGER.debug("Created DitheringColorFilter for " + numColors + " colors");
    }

    @Override
    public int filterRGB(int x, int y, int argb)
    {
        final int intensityIndex = calcDitheringIndex(x, y);
        return filterRGB(intensityIndex, argb);
    }

    @Override
    public int filterRGB(int argb)
    {
        return filterRGB(ditheringMidIndex, argb);
    }
    
    @Override
    public void filterPixelsToDestination16(final byte[] pixels, int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int pos0 = 0;
        int j = 0;
        // Converts whole rows of gl2DWidth little-endian RGB565 pixels while a full row remains
        // within pixelsLen, and skips a trailing partial row. y counts rows so the pattern repeats
        // vertically.
        for (int y = 0; pos0 + gl2DWidth * 2 <= pixelsLen; ++y) {
            for (int x = 0; x < gl2DWidth; ++x) {
                final int pixel = (int)((pixels[pos0 + 1] & 0xFF) << 8 | (pixels[pos0] & 0xFF));
                final int b = pixel & 0x1F;
                final int g = pixel >> 5 & 0x3F;
                final int r = pixel >> 11 & 0x1F;
                final int intensityIndex = calcDitheringIndex(x, y);
                // Alpha is forced opaque. The 5- and 6-bit tables already output 0..255, so no
                // further widening is needed.
                buffer[j] = (0xFF << 24 | this.rConvTable5[intensityIndex][r] << 16 | this.gConvTable6[intensityIndex][g] << 8 | this.bConvTable5[intensityIndex][b]);
                pos0 += 2;
                ++j;
            }
        }
    }
    
    @Override
    public void filterPixelsToDestination32(final byte[] pixels, int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int pos0 = 0;
        int j = 0;
        // Same row walk with 4 bytes per pixel, stored as blue, green, red and an ignored fourth
        // byte.
        for (int y = 0; pos0 + gl2DWidth * 4 <= pixelsLen; ++y) {
            for (int x = 0; x < gl2DWidth; ++x) {
                final int b = pixels[pos0 + 0] & 0xFF;
                final int g = pixels[pos0 + 1] & 0xFF;
                final int r = pixels[pos0 + 2] & 0xFF;
                final int intensityIndex = calcDitheringIndex(x, y);
                buffer[j] = (0xFF << 24 | this.rConvTable8[intensityIndex][r] << 16 | this.gConvTable8[intensityIndex][g] << 8 | this.bConvTable8[intensityIndex][b]);
                pos0 += 4;
                ++j;
            }
        }
    }

    /**
     * Alpha passes through unchanged here, while the buffer methods write opaque pixels.
     */
    private int filterRGB(int intensityIndex, int argb)
    {
        int a = argb & 0xFF000000;
        int r = rConvTable8[intensityIndex][(argb & 0xFF0000) >> 16];
        int g = gConvTable8[intensityIndex][(argb & 0xFF00) >> 8];
        int b = bConvTable8[intensityIndex][argb & 0xFF];
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Gives a row-major index into the matrix. For x 5 and y 6 on the 4x4 matrix, (6 & 3) << 2 = 8
     * and 5 & 3 = 1, giving 9.
     */
    private int calcDitheringIndex(int x, int y)
    {
        int i = (y & ditheringHeightMask) << ditheringWidthBits;
        int j = (x & ditheringWidthMask);
        return i | j;
    }

}
