package com.sun.jme.toolkit.wmatool.api;

/**
 * A message of one part (an SMS).
 */
public interface SinglePartMessage extends Message {

    /**
     * The text encodings of a message; a binary message has none.
     */
    enum EncodingType { GSM7BIT, UCS2 }
}
