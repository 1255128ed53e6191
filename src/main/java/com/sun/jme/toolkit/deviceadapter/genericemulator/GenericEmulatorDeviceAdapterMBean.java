package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;

/**
 * The emulator adapter as the device manager exports it.
 */
public interface GenericEmulatorDeviceAdapterMBean extends DeviceAdapter {
    void stopEmulator(int deviceId);

    boolean isEmulatorRun(int deviceId);

    void setDeviceConnectionWatchdogStarted();
}
