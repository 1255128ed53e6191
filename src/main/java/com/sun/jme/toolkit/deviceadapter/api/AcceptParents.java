package com.sun.jme.toolkit.deviceadapter.api;

/**
 * A device adapter that another adapter can use for its devices.
 */
public interface AcceptParents {
    /**
     * @param parentListener told when a connection of this adapter stops
     * @param parentObject handed to the listener to identify the parent's connection
     * @param parentAdapter the adapter that uses this one
     */
    void setParents(ConnectionListener parentListener, Object parentObject, DeviceAdapter parentAdapter);
}
