package com.sun.jme.toolkit.deviceadapter.api;

/**
 * Properties of custom devices: devices a user makes from a device of an adapter. No part of this
 * toolkit makes one, so every device is one of its adapter's own and has the adapter's properties.
 */
public final class CustomDevicePropertiesUtils {
    private CustomDevicePropertiesUtils() {
    }

    public static boolean isCustomDevice(String deviceName) {
        return false;
    }

    public static DeviceProperties createCustomDevicePropertiesWrapper(String deviceName, DeviceProperties base) {
        return base;
    }
}
