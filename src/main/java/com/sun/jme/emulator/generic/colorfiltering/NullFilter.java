/*
 * Leaves colors unreduced. ARGB pixels pass through untouched, and 4-byte BGRX buffers are only
 * repacked as opaque ARGB. RGB565 buffers are widened through 5-to-8 and 6-to-8 tables built once
 * in the constructor.
 */
package com.sun.jme.emulator.generic.colorfiltering;

import org.apache.log4j.Logger;

/**
 * null-op filter.
 *
 */
final class NullFilter extends Filter
{
    public static final Logger LOGGER = Logger.getLogger(NullFilter.class);
    private final int[] convert5To8;
    private final int[] convert6To8;
    
    NullFilter()
    {
        // These expanding tables round, so 5-bit 31 maps to 255 and 1 maps to 8.
        this.convert5To8 = ColorConversionUtil.createConversionTable(32, 256);
        this.convert6To8 = ColorConversionUtil.createConversionTable(64, 256);
        LOGGER.debug("Created NullFilter");
    }

    @Override
    public int filterRGB(int x, int y, int argb)
    {
        return argb;
    }

    @Override
    public int filterRGB(int argb)
    {
        return argb;
    }
    
    @Override
    public void filterPixelsToDestination16(byte[] pixels, int pixelsLen, int[] buffer, int gl2DWidth) {
        int j = 0;
        for (int i = 0; i < pixelsLen; i += 2) {
            final int pixel = (int)((pixels[i + 1] & 0xFF) << 8 | (pixels[i] & 0xFF));
            // The single 5-bit table serves both the red and blue fields.
            buffer[j] = (0xFF << 24 | this.convert5To8[pixel >> 11 & 0x1F] << 16 | this.convert6To8[pixel >> 5 & 0x3F] << 8 | this.convert5To8[pixel & 0x1F]);
            ++j;
        }
    }
    
    @Override
    public void filterPixelsToDestination32(final byte[] pixels, final int pixelsLen, final int[] buffer, final int gl2DWidth) {
        int j = 0;
        for (int i = 0; i < pixelsLen; i += 4) {
            final int b = pixels[i + 0] & 0xFF;
            final int g = pixels[i + 1] & 0xFF;
            final int r = pixels[i + 2] & 0xFF;
            // Channels keep their full 8 bits; only the fourth byte is dropped in favor of opaque
            // alpha.
            buffer[j] = (0xFF << 24 | r << 16 | g << 8 | b);
            ++j;
        }
    }
}
