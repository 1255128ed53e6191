package com.sun.jme.toolkit.devicedetection.api;

/**
 * Where a real device is reached: its address, the address of the host it is reached through,
 * and the serial port it is attached to, if any.
 */
public interface DeviceAddress {
    String getDeviceAddress();

    void setDeviceAddress(String deviceAddress);

    String getHostAddress();

    void setHostAddress(String hostAddress);

    String getComPort();

    void setComPort(String comPort);
}
