package com.sun.jme.toolkit.device.connmanager.api;

/**
 * Sets up and checks the connection between the tool and a device.
 */
public interface ConnectionManager {
    void initializeConnection() throws ConnectionException;

    void checkConnection() throws ConnectionException;
}
