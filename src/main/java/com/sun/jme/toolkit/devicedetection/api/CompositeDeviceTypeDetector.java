package com.sun.jme.toolkit.devicedetection.api;

/**
 * A device type detector that asks the detectors added to it.
 */
public interface CompositeDeviceTypeDetector extends DeviceTypeDetector {
    void addDeviceTypeDetector(DeviceTypeDetector deviceTypeDetector);

    void removeDeviceTypeDetector(DeviceTypeDetector deviceTypeDetector);
}
