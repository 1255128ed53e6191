/*
 * Defines a small set of immutable device states, each pairing a display name with availability
 * and connection flags, and exposes three shared constants with AVAILABLE as the default.
 */
package com.sun.jme.toolkit.deviceRegistry.api;

import java.io.Serializable;

public class DeviceState implements Serializable {
    final private String name;
    final private boolean available;
    final private boolean connected;

    public static final DeviceState UNAVAILABLE = new DeviceState("UNAVAILABLE", false, false);
    public static final DeviceState AVAILABLE = new DeviceState("AVAILABLE", true, false);
    /**
     * Connected is only set together with available here, so no constant is connected yet
     * unavailable.
     */
    public static final DeviceState CONNECTED = new DeviceState("CONNECTED", true, true);

    /** the default initial state */
    public static final DeviceState DEFAULT = AVAILABLE;

    /**
     * Being protected, only subclasses and package code can create states beyond the shared
     * constants.
     */
    protected DeviceState(String name, boolean available, boolean connected) {
        this.name = name;
        this.available = available;
        this.connected = connected;
    }

    public final String getName() {
        return name;
    }

    public final boolean isAvailable() {
        return available;
    }

    public final boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return name;
    }
}
