package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * Each change carries the previous state, so listeners need not track it themselves.
 */
public interface DeviceStateListener {
    /**
     * Notification that the state of a device has changed.
     * 
     * @param deviceId of the device
     * @param oldState the previous state
     * @param newState the new state
     */
    public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState);
}
