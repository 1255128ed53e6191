package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * The {@code DeviceRegistrationManager} interface is an extension of the
 * {@code DeviceRegistration} interface.
 * 
 * @see DeviceRegistration
 */
public interface DeviceRegistrationManager extends DeviceRegistration {
    
    /**
     * @param listener to add
     */
    public void addDeviceManagerListener(DeviceRegistration listener);
    
    /**
     * @param listener to remove
     */
    public void removeDeviceManagerListener(DeviceRegistration listener);
    
}
