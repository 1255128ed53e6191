package com.sun.jme.toolkit.deviceadapter.genericemulator;

/**
 * A device the emulator adapter registers at its start, with the resource its device.properties
 * is copied from.
 */
public class InitialDevice {
    private String deviceName;
    private String propertyFileName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

    public void setPropertyFileName(String propertyFileName) {
        this.propertyFileName = propertyFileName;
    }
}
