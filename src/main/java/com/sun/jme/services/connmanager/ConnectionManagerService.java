package com.sun.jme.services.connmanager;

import com.sun.jme.remoting.CommException;

/**
 * Sets up and checks the connection between the tool and the device.
 */
public interface ConnectionManagerService {
    void checkConnection() throws CommException, JmeConnectionException;

    void initializeConnection() throws CommException, JmeConnectionException;
}
