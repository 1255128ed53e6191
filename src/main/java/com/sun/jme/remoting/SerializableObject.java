package com.sun.jme.remoting;

/**
 * A value that travels by its fields; a class with a public no-argument constructor.
 */
public interface SerializableObject {
    void sendObject(DataSend out) throws CommException;

    void recvObject(DataRecv in) throws CommException;
}
