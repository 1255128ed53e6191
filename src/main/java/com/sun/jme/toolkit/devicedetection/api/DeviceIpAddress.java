/*
 * Holds a device address string, an optional host address and an optional COM port name, as a
 * mutable, serializable DeviceAddress. Equality and hashing rest only on the device and host
 * addresses. The COM port plays no part in them, though it takes precedence in toString. The
 * constructors that take arguments reject a null device address.
 */
package com.sun.jme.toolkit.devicedetection.api;

import java.io.Serializable;

public final class DeviceIpAddress implements DeviceAddress, Serializable {

    // Serialization
    private static final long serialVersionUID = -6484250866082491981L;
    private String deviceAddress, hostAddress;
    private String comPort;

    /**
     * Leaves all three fields null, so a device address must be set before equals or hashCode is
     * called.
     */
    public DeviceIpAddress() {
    }

    public DeviceIpAddress(String deviceAddress) {
        // With no host address, equality, hashing and toString use the device address alone.
        this(deviceAddress, null);
    }

    public DeviceIpAddress(String deviceAddress, String hostAddress) {
        if (deviceAddress == null) {
            throw new NullPointerException("Device address must not be null!");
        }

        this.deviceAddress = deviceAddress;
        this.hostAddress = hostAddress;
    }

    public DeviceIpAddress(String deviceAddress, String hostAddress, String comPort) {
        this(deviceAddress, hostAddress);
        // The COM port is only stored here; equals and hashCode ignore it.
        this.comPort = comPort;
    }

    @Override
    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    @Override
    public String getComPort() {
        return comPort;
    }

    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public String getHostAddress() {
        return hostAddress;
    }

    @Override
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeviceIpAddress)) {
            return false;
        }
        final DeviceIpAddress address = (DeviceIpAddress) o;
        // Two null host addresses count as equal, while a null on only one side makes the objects
        // differ.
        if (hostAddress == null) {
            if (address.hostAddress != null) {
                return false;
            }
        } else if (!hostAddress.equals(address.hostAddress)) {
            return false;
        }
        return deviceAddress.equals(address.deviceAddress);
    }

    @Override
    public int hashCode() {
        // Example: device "a" with no host gives 73*7 + "a".hashCode() = 511 + 97 = 608. The host
        // is mixed in only when present, which matches the null handling in equals.
        int i = 7;
        i = 73 * i + deviceAddress.hashCode();
        if (hostAddress != null) {
            i = 73 * i + hostAddress.hashCode();
        }
        return i;
    }

    @Override
    public String toString() {
        return comPort != null ? comPort : hostAddress == null ? deviceAddress : "" + deviceAddress + " (host: " + hostAddress + ")";
    }
}
