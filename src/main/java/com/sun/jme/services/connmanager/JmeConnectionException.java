package com.sun.jme.services.connmanager;

/**
 * The device refuses or lost the connection to the tool.
 */
public class JmeConnectionException extends Exception {
    public JmeConnectionException() {
    }

    public JmeConnectionException(String message) {
        super(message);
    }
}
