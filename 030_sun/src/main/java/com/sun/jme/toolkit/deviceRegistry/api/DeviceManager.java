package com.sun.jme.toolkit.deviceRegistry.api;

import java.io.File;

/**
 * The {@code DeviceManager} keeps track of registered devices.
 */
public interface DeviceManager {
    /**
     * Allocate and assign a new device ID to the specified registration data.
     *
     * @param dd the registration data of the device
     * @return a new device ID for the specified device
     */
    public int allocateDeviceId(RegistrationData dd);
    
    /**
     * Release the specified device ID.
     * 
     * @param deviceId to release
     */
    public void releaseDeviceId(int deviceId);

    /**
     * 
     * @return an ordered array of all device registration data
     */
    public RegistrationData[] getDeviceRegistrations();
    
    /**
     * 
     * @param deviceId the device ID for the data to get
     * @return the registration data or null if not found
     */
    public RegistrationData getDeviceRegistration(int deviceId);
    
    /**
     * 
     * @param deviceId the device ID to update the data
     * @param data the data to add
     */
    public void updateDeviceRegistration(int deviceId, RegistrationData data);
    
    /**
     * 
     * @param deviceName to look up
     * @return the first device ID with the specified deviceName
     */
    public int lookupDeviceId(String deviceName);
    
    /**
     * 
     * @param deviceName to look up
     * @return an array containing all ordered device IDs with the specified
     *  deviceName or null otherwise
     */
    public int[] getDeviceIds(String deviceName);
    
    /**
     * The device IDs will be sorted in ascending order.
     * 
     * @return an array containing all device IDs
     */
    public int[] getDeviceIds();
    
    /**
     * Create and return a generic work directory for the device with the specified
     * device ID.
     * 
     * @param deviceId to look up
     * @return the work directory for the specified device or null if the device ID
     *   is not recognized.
     */
    public File getDeviceWorkDirectory(int deviceId);
    
    /**
     * @param listener to add
     */
    public void addDeviceRegistrationListener(DeviceRegistrationListener listener);
    
    /**
     * @param listener to remove
     */
    public void removeDeviceRegistrationListener(DeviceRegistrationListener listener);
}
