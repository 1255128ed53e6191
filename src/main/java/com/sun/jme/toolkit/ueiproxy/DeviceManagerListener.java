package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;

/**
 * Told of the device manager's registrations and device states, and of the loss of the device
 * manager.
 */
public interface DeviceManagerListener {
    void deviceRegistered(int deviceId);

    void deviceUnregistered(int deviceId);

    void deviceStateChanged(int deviceId, DeviceState oldState, DeviceState newState);

    void managerDisconnected();
}
