package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;

/**
 * The ODT device adapter as the device manager exports it.
 */
public interface GenericOdtDeviceAdapterMBean extends DeviceAdapter {
    void stopEmulator(int deviceId);

    boolean isEmulatorRun(int deviceId);

    void setDeviceConnectionWatchdogStarted();
}
