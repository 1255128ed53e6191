package com.sun.jme.toolkit.device.connmanager.api;

/**
 * The device refused the connection.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
