package com.sun.kvem.cdc;

/*
 * JPEGProcessor to handle the jpeg related byte[] data
 *
 */
class JPEGProcessor {


    private static byte[] JPEGsig = {
        (byte) 0xFF, (byte) 0xD8};

    /**
     * Requires at least four bytes, although only the two-byte start marker is compared.
     */
    public boolean isJPEGImage(byte[] imageData) {

        /* This is unsufficient but it is ok */
        if (imageData.length < JPEGsig.length + 2) {
            return false;
        }
        return PNGProcessor.compare(imageData, 0, JPEGsig, 0,
                JPEGsig.length);
    }
}
