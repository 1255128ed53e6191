package com.sun.jme.toolkit.wmatool.api;

/**
 * A short message, text or binary.
 */
public interface SMS extends SinglePartMessage {

    int getSourcePort();

    /**
     * @return the text encoding, or null for a binary message
     */
    EncodingType getTextEncoding();
}
