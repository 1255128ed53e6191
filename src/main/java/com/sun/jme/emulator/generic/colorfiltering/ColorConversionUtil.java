/*
 * Static helpers that build lookup tables. Each table maps a channel value with a given number of
 * source levels onto evenly spaced output levels, expressed on a 0 to 255 scale. One variant
 * produces a table per ordered-dithering threshold. The filters call these once in their
 * constructors and then index the tables for each pixel.
 */
package com.sun.jme.emulator.generic.colorfiltering;

/**
 * A utility class used to help convert into different color spaces.
 *
 */
final class ColorConversionUtil
{
    private ColorConversionUtil()
    {
    }

    /**
     * Returns floor(log2(val)) by counting right shifts until val reaches 1, so 12 gives 3, and 0
     * or 1 give 0. The unsigned shift turns a negative input positive, so -1 gives 31.
     */
    public static int logBase2(int val)
    {
        int power = 0;
        while (val > 1 || val < 0) {
            val >>>= 1;
            ++power;
        }
        return power;
    }

    /**
     * Returns the index of the array element whose value is closest to
     * half of q.
     */
    public static int midOffset(final int[] array, final int q)
    {
        final int mid = q / 2;
        int offset = 0;
        int dist = Math.abs(array[offset] - mid);
        for (int i = 1; i < array.length; ++i) {
            int nextDist = Math.abs(array[i] - mid);
            // Ties keep the earlier index and an exact match ends the scan; an empty array fails
            // on the first read of array[0].
            if (dist > nextDist) {
                offset = i;
                dist = nextDist;
                if (dist == 0) {
                    break;
                }
            }
        }
        return offset;
    }

    /**
     * Maps each of srcBits input indices to one of destBits output levels, then scales that level
     * to 0..255. When expanding, the level is rounded: for 32 to 256, entry 1 becomes (255+15)/31
     * = 8, then (8*255+127)/255 = 8. Otherwise it is truncated: for 256 to 2, indices below 128
     * give 0 and the rest give 255.
     */
    public static int[] createConversionTable(final int srcBits, final int destBits)
    {
        final int[] table = new int[srcBits];
        final int destMax = destBits - 1;
        final int round = destMax / 2;
        int srcBitsMax, bias;
        if (srcBits < destBits) {
            srcBitsMax = srcBits - 1;
            bias = srcBitsMax / 2;
            for (int i = 0; i < srcBits; ++i) {
                table[i] = ((((i * destMax) + bias) / srcBitsMax) * 255 + round) / destMax;
            }
        } else {
            for (int i = 0; i < srcBits; ++i) {
                table[i] = ((i * destBits / srcBits) * 255 + round) / destMax;
            }
        }
        return table;
    }

    /**
     * Builds one table per matrix element, in element order, so the dithering index computed for a
     * pixel selects its table directly.
     */
    public static int[][] createConversionTable(final int srcBits, final int destBits, final int[] matrix, final int q) {
        final int[][] table = new int[matrix.length][];
        for (int i = 0; i < matrix.length; ++i) {
            table[i] = createConversionTable(srcBits, destBits, matrix[i], q);
        }
        return table;
    }

    /**
     * Computes floor(i*destMax/srcBitsMax + m/q) in integers, so matrix value m acts as a
     * threshold. With 256 entries, 2 levels, q 17 and m 9, entry i becomes 255 once i*17+2295
     * reaches 4335, that is from i = 120 upward.
     */
    private static int[] createConversionTable(final int srcBits, final int destBits, final int m, final int q)
    {
        final int[] table = new int[srcBits];
        final int destMax = destBits - 1;
        final int round = destMax / 2;
        final int srcBitsMax = srcBits - 1;
        final int b = destMax * q;
        final int aa = m * srcBitsMax;
        final int a = srcBitsMax * q;
        for (int i = 0; i < srcBits; ++i) {
            table[i] = (((i * b + aa) / a) * 255 + round) / destMax;
        }
        return table;
    }


}
