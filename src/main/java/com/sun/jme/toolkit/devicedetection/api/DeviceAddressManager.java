package com.sun.jme.toolkit.devicedetection.api;

/**
 * The addresses at which devices are looked for. An address added several times is counted, and
 * it stays until it is removed as often.
 */
public interface DeviceAddressManager {
    DeviceAddress[] getDeviceAddresses();

    <T extends DeviceAddress> T[] getDeviceAddresses(Class<T> deviceAddressType);

    /**
     * @return how often the address is added now
     */
    int addDeviceAddress(DeviceAddress deviceAddress);

    /**
     * @return how often the address is still added
     */
    int removeDeviceAddress(DeviceAddress deviceAddress);

    int getRefCount(DeviceAddress deviceAddress);

    void addDeviceAddressListener(DeviceAddressListener listener);

    void removeDeviceAddressListener(DeviceAddressListener listener);
}
