package com.sun.kvem.cdc;

import org.apache.log4j.Logger;

/*
 * PNGProcessor to handle the png related byte[] data
 *
 */

class PNGProcessor {
    
    public static final Logger LOGGER = Logger.getLogger(GraphicsDescriptor.class);
	
    private static byte[] PNGsig = {
        (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
        (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };
    private static byte[] IDAT = {
        (byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54
    };
    private static byte[] IEND = {
        (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44
    };
    /**
     * Each chunk is a 4-byte length, a 4-byte name, the data and a 4-byte CRC, so size = length +
     * 12. A 13-byte IHDR spans 25 bytes.
     */
    private final int sizeLen = 4;
    private final int nameLen = 4;
    private final int crcLen = 4;
    private static final String ENABLE_TRANSPARENCY = "enablePNGtransparency";

    public boolean isPNGImage(byte[] imageData) {

        /* This is unsufficient but it is ok */
        if (imageData.length < PNGsig.length) {
            return false;
        }
        return compare(imageData, 0, PNGsig, 0, PNGsig.length);
    }

    /**
     * Walks the chunks from offs, past the signature. Returns true only if an IEND name is reached
     * within the array.
     */
    public boolean includesIEND(byte[] imageData, int offs) {

        /**
         * An important assumption here: an IEND chunk declares the end of the
         * image Therefor we check if the data we have covers intire image
         * starting from offset
         *
         */

        /* check the presence of the IEND chunk */
        int pos = offs + PNGsig.length;     /* skip the signature */
	try {
			for (;;) {
				int length = getInt(imageData, pos);
				int size = length + sizeLen + nameLen + crcLen;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Found chunk %s, size %d",
                        new String(imageData, pos + nameLen, nameLen), size));
                }
                // This check runs before the length test, so the IEND chunk's own length is never
                // validated.
                if (compare(IEND, 0, imageData, pos + nameLen, nameLen)) {
                    LOGGER.trace("IEND chunk found");
                    break;
                }
                // Rejects negative lengths, and sizes that would push pos past Integer.MAX_VALUE
                // and wrap.
                if (length < 0 || size <= 0 || size > Integer.MAX_VALUE - pos) {
                    return false;
                }
                pos += size;
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        /* found: it it is in midle or at end*/
        return true;
    }

    /**
     * Reads a big-endian 32-bit value. Bytes 00 00 00 0D give 13.
     */
    private static int getInt(byte[] imageData, int ofs) {
        return ((imageData[ofs] & 0xFF) << 24)
                | ((imageData[ofs + 1] & 0xFF) << 16)
                | ((imageData[ofs + 2] & 0xFF) << 8)
                | (imageData[ofs + 3] & 0xFF);
    }

    /*
     * compare two byte arrays
     */
    protected static boolean compare(byte[] a, int aOffs, byte[] b, int bOffs, int len) {
        // Callers must keep both ranges in bounds, or ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < len; i++) {
            if (a[aOffs + i] != b[bOffs + i]) {
                return false;
            }
        }
        return true;
    }

   }
