package com.sun.jme.toolkit.deviceRegistry.api;

import java.io.File;

/**
 * The device manager maintains registration of connected devices.
 *
 * Beside registrations, it also controls configuration setting for the runtime.
 */
public interface DeviceManager {

    /**
     * Interface fields are implicitly public, static and final, so this one file name is shared by
     * every implementation and caller, and editing it changes which file they all look for. It
     * holds a bare name with no directory part, so whoever uses it has to resolve it against a
     * directory of their own choosing.
     */
    String USER_SYSTEM_PROPERTIES_FILE_NAME
        = "user.system.properties";

    /**
     * Closes the device manager.
     */
    void closeDeviceManager();

    /**
     * Allocate a unique identifier for a device.
     *
     * @param aData registration data to identify the device
     * @return a unique identifier for the device being registered
     */
    int allocateDeviceId(RegistrationData aData);

    /**
     * Release the ID for a device.
     *
     * @param aId a unique identifier allocated for the device
     */
    void releaseDeviceId(int aId);

    /**
     * Get all the device registrations.
     *
     * @return the array of registrations for the devices found
     */
    RegistrationData[] getDeviceRegistrations();

    /**
     * Get the device registration for a given device ID, if any.
     *
     * @param aId the device ID
     * @return a valid registration or <code>null</code> if the
     *         device was not supported or not found
     */
    RegistrationData getDeviceRegistration(int aId);

    /**
     * Update the device registration for a given device ID and
     * device work-directory.
     *
     * @param aId the device ID
     * @param devData the contextual device registration data
     */
    void updateDeviceRegistration(int aId, RegistrationData devData);

    /**
     * Find the ID of the provided device.
     *
     * @param aDevice a valid device identifier known to the manager.
     * @return a possitve ID generated for an attached device or <code>0</code>
     *         to indicate no device registered
     * @see com.sun.jme.toolkit.deviceRegistry.api.RegistrationData#getDevice()
     */
    int lookupDeviceId(String aDevice);

    /**
     * Find the ID of the workDir device.
     *
     * @param workDirectory work directory for the device
     * @return a possitve ID generated for an attached device or <code>0</code>
     *         to indicate no device registered under the work directory
     */
    int lookupWorkDirDevice(String workDirectory);

    /**
     * Find all the IDs of the provided device.
     *
     * @param aDevice a valid device identifier known to the manager.
     * @return possitve IDs generated for attached devices or <code>null</code>
     *         for no registered device
     * @see com.sun.jme.toolkit.deviceRegistry.api.RegistrationData#getDevice()
     */
    int[] getDeviceIds(String aDevice);

    /**
     * Get all the IDs of the all the device.
     *
     * @return possitve IDs generated for attached devices or <code>null</code>
     *         for no registered device
     * @see com.sun.jme.toolkit.deviceRegistry.api.RegistrationData#getDevice()
     */
    int[] getDeviceIds();

    /**
     * Get the work directory for the device with the given ID. The work
     * directory provides persistent and device specific user and property
     * settings.
     *
     * @param aId a unique identifier allocated for the device
     * @return the work directory for the device or <code>null</code>
     *         if device was not found
     */
    File getDeviceWorkDirectory(int aId);

    /**
     * Add a listener for device registration changes.
     *
     * @param aListener a device registration listener
     */
    void addDeviceRegistrationListener(DeviceRegistrationListener aListener);

    /**
     * Remove a listener for device registration changes.
     *
     * @param aListener a device registration listener
     */
    void removeDeviceRegistrationListener(DeviceRegistrationListener aListener);

    //
    // Runtime settings
    /////////////////////

    /**
     * Get the device release directory for resources accessed by the runtime.
     * All the content in that directory is static and read-only. The
     * release directory is usually a shared resource.
     *
     * @return the directory to retrieve read-only resources
     */
     File releaseDirectory();

    /**
     * Get the default device work directory for resources accessed by
     * the runtime. Resources from this directory can have both read and
     * write attributes.
     *
     * @return the directory to retrieve read/write resources
     */
    File getWorkDirectory();

    /**
     * Get runtime-specific system property.
     * The property search would be performed on the 'releaseDirectory' level.
     * @param property name of system property
     * @return string value of that property
     */
    String getReleaseSystemProperty(String property);

}
