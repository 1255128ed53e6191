package com.sun.jme.toolkit.device.appmanager;

/**
 * Thrown when an application manager operation fails.
 */
public class AppManagerException extends Exception {
    /**
     * Carries only a message; InstallException adds a reason code, extra data and a suite ID.
     */
    public AppManagerException(String message) {
	super(message);
    }
}
