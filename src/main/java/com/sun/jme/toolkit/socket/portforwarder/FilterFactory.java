package com.sun.jme.toolkit.socket.portforwarder;

/**
 * Makes the filter of one direction of each connection that a port forwarder relays.
 */
public interface FilterFactory {
    Filter createFilter();
}
