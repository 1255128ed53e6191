package com.sun.kvem.sensor.api;

/**
 * How a sensor is joined to the device.
 */
public enum ConnectionType {
    EMBEDDED, REMOTE, SHORT_RANGE_WIRELESS, WIRED;

    public static ConnectionType getByString(String name) {
        return valueOf(name.trim().toUpperCase().replace(' ', '_'));
    }
}
