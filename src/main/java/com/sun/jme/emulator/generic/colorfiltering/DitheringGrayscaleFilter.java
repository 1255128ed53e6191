/*
 * Converts pixels to dithered grays with a limited number of levels. The constructor rounds the
 * color count down to a power of two, capped at 256, and builds one 256-entry gray table per
 * element of the shared 4x4 matrix. Each pixel's luma is computed in 16.16 fixed point and looked
 * up in the row picked by the pixel's position. The result is written to all three channels.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import org.apache.log4j.Logger;

/**
 * Limits the number of grayscale colors in an set of 32BPP data and
 * supports dithering.
 *
 */
final class DitheringGrayscaleFilter extends Filter
{
    public static final Logger LOGGER = Logger.getLogger(DitheringGrayscaleFilter.class);

    private final int ditheringWidthMask;
    private final int ditheringHeightMask;
    private final int ditheringWidthBits;
    private final int ditheringMidIndex;

    // tables to convert from an 8-bit value to another 8-bit value
    private final int[][] cConvTable8;

    DitheringGrayscaleFilter(int numColors)
    {
        // For 100 colors logBase2 gives 6, so 64 levels. Counts above 256 are capped because the
        // tables take only 256 inputs.
        int numLevels = 1 << ColorConversionUtil.logBase2(numColors);
        if (numLevels > 256) {
            numLevels = 256;
        }

        final DitheringMatrix matrix = FourByFourMatrix.getInstance();
        final int[] mx = matrix.getElements();
        final int q = matrix.getDenominator();
        ditheringHeightMask = matrix.getHeight() - 1;
        int width = matrix.getWidth();
        ditheringWidthMask = width - 1;
        ditheringWidthBits = ColorConversionUtil.logBase2(width);

        ditheringMidIndex = ColorConversionUtil.midOffset(mx, q);

        cConvTable8 = ColorConversionUtil.createConversionTable(256, numLevels, mx, q);
        LOGGER.debug("Created DitheringGrayscaleFilter for " + numLevels + " colors");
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
        // Without coordinates, the threshold nearest half the denominator acts as plain mid-level
        // rounding.
        return filterRGB(ditheringMidIndex, argb);
    }
    
    @Override
    public void filterPixelsToDestination16(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int pos0 = 0;
        int j = 0;
        // Only complete rows of gl2DWidth pixels are converted. x and y feed the dithering index
        // so the pattern tiles across the image.
        for (int y = 0; pos0 + gl2DWidth * 2 <= pixelsLen; ++y) {
            for (int x = 0; x < gl2DWidth; ++x) {
                final int pixel = (int)((pixels[pos0 + 1] & 0xFF) << 8 | (pixels[pos0] & 0xFF));
                final int b = pixel & 0x1F;
                final int g = pixel >> 5 & 0x3F;
                final int r = pixel >> 11 & 0x1F;
                final int intensityIndex = calcDitheringIndex(x, y);
                // These are the 8-bit luma weights prescaled by 255/31 and 255/63. Full-scale
                // input sums to 16744431, and the shift yields 255, so the index stays inside the
                // table.
                final int c = this.cConvTable8[intensityIndex][(161187 * r + 155710 * g + 61456 * b + 32768) >>> 16];
                buffer[j] = (0xFF << 24 | c << 16 | c << 8 | c);
                pos0 += 2;
                ++j;
            }
        }
    }
    
    @Override
    public void filterPixelsToDestination32(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int pos0 = 0;
        int j = 0;
        for (int y = 0; pos0 + gl2DWidth * 4 <= pixelsLen; ++y) {
            for (int x = 0; x < gl2DWidth; ++x) {
                final int b = pixels[pos0 + 0] & 0xFF;
                final int g = pixels[pos0 + 1] & 0xFF;
                final int r = pixels[pos0 + 2] & 0xFF;
                final int intensityIndex = calcDitheringIndex(x, y);
                // Weights 19595, 38470 and 7471 sum to 65536, so adding 32768 and shifting by 16
                // rounds the weighted sum to an index in 0..255.
                final int c = this.cConvTable8[intensityIndex][(19595 * r + 38470 * g + 7471 * b + 32768) >>> 16];
                buffer[j] = (0xFF << 24 | c << 16 | c << 8 | c);
                pos0 += 4;
                ++j;
            }
        }
    }

    private int filterRGB(int intensityIndex, int argb)
    {
        int r = (argb & 0xFF0000) >> 16;
        int g = (argb & 0xFF00) >> 8;
        int b = (argb & 0xFF);
        int c = cConvTable8[intensityIndex][(19595 * r + 38470 * g + 7471 * b + 32768) >>> 16];
        // The original alpha is kept here, while the buffer methods write opaque pixels.
        return (argb & 0xFF000000) | (c << 16) | (c << 8) | c;
    }

    private int calcDitheringIndex(int x, int y)
    {
        // Yields (y mod height) * width + (x mod width), which is correct only for power-of-two
        // matrix dimensions.
        int i = (y & ditheringHeightMask) << ditheringWidthBits;
        int j = (x & ditheringWidthMask);
        return i | j;
    }

}
