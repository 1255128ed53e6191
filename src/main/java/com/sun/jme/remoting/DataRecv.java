package com.sun.jme.remoting;

/**
 * Reads the values of a message, in the order they were sent.
 */
public interface DataRecv {
    int recvInt() throws CommException;

    long recvLong() throws CommException;

    boolean recvBoolean() throws CommException;

    byte recvByte() throws CommException;

    String recvString() throws CommException;
}
