package com.sun.jme.toolkit.wmatool.impl;

import com.sun.jme.toolkit.wmatool.api.Message;
import com.sun.jme.toolkit.wmatool.api.SinglePartMessage.EncodingType;

import java.nio.charset.StandardCharsets;

/**
 * The sender and time of a message, and the text encodings of short messages.
 */
public class SimpleMessage implements Message {

    /**
     * The GSM 7-bit default alphabet (GSM 03.38), one character per septet value.
     */
    private static final String GSM7_ALPHABET = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    private String sourcePhoneNumber;

    private long timeStamp;

    public String getSourcePhoneNumber() {
        return sourcePhoneNumber;
    }

    public void setSourcePhoneNumber(String sourcePhoneNumber) {
        this.sourcePhoneNumber = sourcePhoneNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Decodes the text of a short message: GSM 7-bit with one septet a byte, or UCS-2 big-endian.
     */
    public static String binaryToText(byte[] data, EncodingType encoding) {
        if (encoding == EncodingType.UCS2) {
            return new String(data, StandardCharsets.UTF_16BE);
        }
        StringBuilder text = new StringBuilder(data.length);
        for (byte septet : data) {
            text.append(GSM7_ALPHABET.charAt(septet & 0x7f));
        }
        return text.toString();
    }
}
