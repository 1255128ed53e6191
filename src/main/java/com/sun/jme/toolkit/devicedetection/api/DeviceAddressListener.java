package com.sun.jme.toolkit.devicedetection.api;

/**
 * Told when an address is added to or removed from the DeviceAddressManager, with how often it
 * is added afterwards.
 */
public interface DeviceAddressListener {
    void deviceAddressAdded(DeviceAddress deviceAddress, int refCount);

    void deviceAddressRemoved(DeviceAddress deviceAddress, int refCount);
}
