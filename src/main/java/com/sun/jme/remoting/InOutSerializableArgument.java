package com.sun.jme.remoting;

/**
 * An argument that travels to the callee and comes back filled: the caller sends it in, the
 * callee answers with it out, and the caller reads the answer into its own instance.
 */
public interface InOutSerializableArgument {
    void sendObjectIn(DataSend out) throws CommException;

    void recvObjectIn(DataRecv in) throws CommException;

    void sendObjectOut(DataSend out) throws CommException;

    void recvObjectOut(DataRecv in) throws CommException;
}
