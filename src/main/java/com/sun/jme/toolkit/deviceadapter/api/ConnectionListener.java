package com.sun.jme.toolkit.deviceadapter.api;

/**
 * Told when a connection to a device stops.
 */
public interface ConnectionListener {
    /**
     * @param source the object that identifies the stopped connection to this listener
     */
    void connectionStopped(Object source);

    /**
     * @return the lock that guards the state of the connections, or null for a lock of their own
     */
    Object getConnectionStateLock();
}
