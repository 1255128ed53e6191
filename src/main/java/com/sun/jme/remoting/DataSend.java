package com.sun.jme.remoting;

/**
 * Writes the values of a message.
 */
public interface DataSend {
    void sendInt(int value) throws CommException;

    void sendLong(long value) throws CommException;

    void sendBoolean(boolean value) throws CommException;

    void sendByte(byte value) throws CommException;

    /**
     * null is sent too.
     */
    void sendString(String value) throws CommException;
}
