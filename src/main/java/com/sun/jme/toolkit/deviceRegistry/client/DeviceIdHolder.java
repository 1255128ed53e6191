package com.sun.jme.toolkit.deviceRegistry.client;

/**
 * Gives read and write access to the device id of an object.
 */
public interface DeviceIdHolder {
    /**
     * Get the inner DeviceId of this object.
     * @return the device id of this device
     */
    public int getDeviceId();

    /**
     * Set the inner DeviceId of this object.
     * @param deviceId the new device id for this object
     */
    public void setDeviceId(int deviceId);
}
