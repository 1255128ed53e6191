package com.sun.jme.toolkit.deviceadapter.api;

/**
 * A device adapter cannot reach the device asked for.
 */
public class DeviceNotAvailableException extends Exception {
    public DeviceNotAvailableException(String message) {
        super(message);
    }

    public DeviceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
