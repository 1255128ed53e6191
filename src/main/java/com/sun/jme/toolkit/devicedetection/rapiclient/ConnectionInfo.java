package com.sun.jme.toolkit.devicedetection.rapiclient;

import java.net.InetAddress;

/**
 * Encapsulates information about a single device/host connection.
 */
public final class ConnectionInfo {

    private final String deviceName;
    private final InetAddress deviceAddress;
    private final InetAddress hostAddress;

    /**
     * Values are stored as given, with no null checks, so each getter returns exactly what the
     * constructor received, including null.
     */
    public ConnectionInfo(final String deviceName, final InetAddress deviceAddress, final InetAddress hostAddress) {

        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.hostAddress = hostAddress;
    }

    /**
     * @return The name of the device.
     */
    public String getDeviceName() {

        return deviceName;
    }

    /**
     * @return The address of the device.
     */
    public InetAddress getDeviceAddress() {

        return deviceAddress;
    }

    /**
     * @return The address of the host.
     */
    public InetAddress getHostAddress() {

        return hostAddress;
    }
}
