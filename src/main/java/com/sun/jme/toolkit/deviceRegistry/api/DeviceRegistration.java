package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * The interface that is notified upon device registration.
 */
public interface DeviceRegistration {
    /**
     * Notification that a new device has been registered with a device ID.
     * 
     * @param deviceId just registered
     */
    public void registeredDevice(int deviceId);
    
    /**
     * Notification that a device has just been unregistered.
     * 
     * @param deviceId just unregistered
     */
    public void unregisteredDevice(int deviceId);
}
