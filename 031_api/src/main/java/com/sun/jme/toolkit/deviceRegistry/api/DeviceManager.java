package com.sun.jme.toolkit.deviceRegistry.api;

import java.io.File;

/**
 * A DeviceManager is responsible for allocating identifiers
 * for registered devices (see <code>RegistrationData</code>) and
 * keeping track of which devices are currently registered.
 */
public interface DeviceManager {

    /**
     * Allocates and returns a device id for the given registration data.
     */
    public int allocateDeviceId(RegistrationData device);

    /**
     * The parameter deviceId must be a device id previously returned from
     * a call to <code>allocateDeviceId</code>. The device id
     * is released to the device manager.
     */
    public void releaseDeviceId(int deviceId);

    /**
     * returns the registrations of the devices that are registered.
     */
    public RegistrationData[] getDeviceRegistrations();

    /**
     * returns the device registration.
     */
    public RegistrationData getDeviceRegistration(int deviceId);

    /**
     * returns the id of a device registered with name "name".
     */
    public int lookupDeviceId(String name);

    /**
     * returns the ids of all the devices that are registered with "name".
     */
    public int[] getDeviceIds(String name);

    /**
     * returns ids of all registered devices.
     */
    public int[] getDeviceIds();

    /**
     * returns the work directory for a particular device.
     */
    public File getDeviceWorkDirectory(int id);

    /**
     * Adds the specified DeviceRegistrationListener to this DeviceManager.
     *
     * @param drl The DeviceRegistrationListener to add.
     */
    public void addDeviceRegistrationListener(DeviceRegistrationListener drl);

    /**
     * Removes the specified DeviceRegistrationListener from this
     * DeviceManager.
     *
     * @param drl The DeviceRegistrationListener to remove.
     */
    public void removeDeviceRegistrationListener(DeviceRegistrationListener drl);
}
