package com.sun.kvem.sensor.api;

/**
 * What a sensor measures: the device's surroundings, the device, or its user.
 */
public enum ContextType {
    AMBIENT, DEVICE, USER;

    public static ContextType getByString(String name) {
        return valueOf(name.trim().toUpperCase());
    }

    public String toString() {
        return name().toLowerCase();
    }
}
