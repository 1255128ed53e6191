/*
 * Holds the address the device sees the tool at; the setter sets it and Connection exposes it
 * read-only.
 */
package com.sun.jme.toolkit.device.connection.rmiimpl;

import java.net.InetAddress;

public class ConnectionImpl implements ConnectionImplMBean {
    private InetAddress deviceHostAddress;

    public InetAddress getDeviceHostAddress() {
        return deviceHostAddress;
    }

    public void setDeviceHostAddress(InetAddress deviceHostAddress) {
        this.deviceHostAddress = deviceHostAddress;
    }
}
