/*
 * An immutable value pairing a device address with one port. Two instances are equal when their
 * ports match and their addresses are equal, so instances can serve as keys. deviceAddress must
 * not be null, since equals and hashCode call it.
 */
package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;

/**
 * A port of a device address where an ODT agent may answer.
 */
public final class OdtProductAddress {
    private final DeviceAddress deviceAddress;
    private final int port;

    public OdtProductAddress(DeviceAddress deviceAddress, int port) {
        this.deviceAddress = deviceAddress;
        this.port = port;
    }

    public DeviceAddress getDeviceAddress() {
        return deviceAddress;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OdtProductAddress && ((OdtProductAddress) o).port == port
                && ((OdtProductAddress) o).deviceAddress.equals(deviceAddress);
    }

    @Override
    public int hashCode() {
        // Mixes the address hash with the port so that equal pairs hash alike; for example,
        // address hash 2 and port 3 give 2*31+3 = 65.
        return deviceAddress.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return deviceAddress + ":" + port;
    }
}
