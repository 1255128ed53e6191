/*
 * Holds a device ID set from outside and returns it unchanged; zero until set.
 */
package com.sun.jme.toolkit.deviceRegistry.client;

public class DeviceIdHolderImpl implements DeviceIdHolder {
    private int deviceId;
    
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
    
    public int getDeviceId() {
        return deviceId;
    }
}
