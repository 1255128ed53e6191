package com.sun.jme.toolkit.socket.portforwarder;

/**
 * Watches the bytes of one direction of a relayed connection.
 */
public interface Filter {
    /**
     * @return false when the connection ends after this byte
     */
    boolean update(int value);
}
