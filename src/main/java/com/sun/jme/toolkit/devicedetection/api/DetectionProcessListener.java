package com.sun.jme.toolkit.devicedetection.api;

/**
 * Follows a device detection: its start and end, and what each detector reports of an address.
 */
public interface DetectionProcessListener {
    void notifyDetectionStarted();

    void notifyDetectionFinished();

    void reportProgress(DeviceAddress deviceAddress, VerbosityLevel verbosityLevel, String source, String message);

    void reportSuccess(DeviceAddress deviceAddress, VerbosityLevel verbosityLevel, String source, String message);

    void reportFailure(DeviceAddress deviceAddress, VerbosityLevel verbosityLevel, String source, String message);
}
