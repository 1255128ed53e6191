package com.sun.jme.toolkit.device.connection.api;

import java.net.InetAddress;

/**
 * The connection to a real device: the address the device sees the tool at.
 */
public interface Connection {
    InetAddress getDeviceHostAddress();
}
