package com.sun.jme.toolkit.devicedetection.api;

/**This is a callback for {@link DeviceTypeDetector} to announce if it has
 * recognized the {@link DeviceAddress} passed and extracted the type of
 * device residing the given address
 */
public interface DeviceTypeDetectionListener {
    /**
     * Reports the device type extracted for the recognized address.
     */
    void deviceRecognized(DeviceAddress da, String deviceType);
    /**
     * Reports that recognition failed, with a message.
     */
    void deviceRecognitionFailure(DeviceAddress da, String msg);
}
