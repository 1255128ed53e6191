package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * {@code DeviceRegistrationListener} objects are added to a {@link DeviceManager}
 * to enable the processing of device registration events.
 */
public interface DeviceRegistrationListener {
    /**
     * Notification that a new device has been registered with a device ID.
     * 
     * @param deviceId just registered
     */
    public void deviceRegistered(int deviceId);
    
    /**
     * Notification that a device has just been unregistered.
     * 
     * @param deviceId of the device
     */
    public void deviceUnregistered(int deviceId);
}
