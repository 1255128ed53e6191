package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * Device registration interface to manage device listeners.
 */
public interface DeviceRegistrationManager
        extends DeviceRegistration, RuntimeLauncherManager {

    /**
     * Adds a device registration listener.
     *
     * @param aListener the listener that wishes to listen device registration changes.
     */
    void addDeviceManagerListener(DeviceRegistration aListener);

    /**
     * Removes a device registration listener.
     *
     * @param aListener the listener to be removed
     */
    void removeDeviceManagerListener(DeviceRegistration aListener);
}
