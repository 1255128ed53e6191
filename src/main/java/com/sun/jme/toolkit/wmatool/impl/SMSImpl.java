/*
 * Holds a received short message: the sender and time from SimpleMessage, plus the source port and
 * the text encoding, which stays null for a binary message.
 */
package com.sun.jme.toolkit.wmatool.impl;

import com.sun.jme.toolkit.wmatool.api.SMS;

/**
 * A short message as the inbox received it.
 */
public class SMSImpl extends SimpleMessage implements SMS {

    private int sourcePort;

    private EncodingType textEncoding;

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public EncodingType getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(EncodingType textEncoding) {
        this.textEncoding = textEncoding;
    }
}
