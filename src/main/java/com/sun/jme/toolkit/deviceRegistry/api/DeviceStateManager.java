package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * The {@code DeviceStateManager} holds the device state of each device by
 * device ID.
 * 
 * @see DeviceState
 */
public interface DeviceStateManager {
    /**
     * Sets the device state for the device with the specified device ID.
     * 
     * @param deviceId of the device
     * @param newState the state to set
     */
    public void setDeviceState(int deviceId, DeviceState newState);
    
    /**
     * @param deviceId of the device
     * @return the device state for the specified device
     */
    public DeviceState getDeviceState(int deviceId);
    
    /**
     * 
     * @param listener to add
     */
    public void addDeviceStateListener(DeviceStateListener listener);
    
    /**
     * 
     * @param listener to remove
     */
    public void removeDeviceStateListener(DeviceStateListener listener);
}
