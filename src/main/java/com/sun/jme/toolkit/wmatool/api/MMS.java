package com.sun.jme.toolkit.wmatool.api;

import java.io.IOException;
import java.util.List;

/**
 * A multimedia message: addresses, subject and parts.
 */
public interface MMS extends Message {

    /**
     * The address lists of a message.
     */
    enum AddressType { TO, CC, BCC }

    String getReplyToAppId();

    String getSubject();

    List<MessagePart> getParts();

    List<String> getAddresses(AddressType type);

    /**
     * Reads the message's headers and parts from its data as the WMA client received it.
     */
    void parseData(byte[] data) throws IOException;
}
