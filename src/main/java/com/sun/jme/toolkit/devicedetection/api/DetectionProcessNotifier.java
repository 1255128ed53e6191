/*
 * Declares registration of DetectionProcessListener objects in two separate groups: one for
 * detection processes in general and one for single-device detection.
 */
package com.sun.jme.toolkit.devicedetection.api;

public interface DetectionProcessNotifier {

    public void addDetectionProcessListener(DetectionProcessListener l);

    public void removeDetectionProcessListener(DetectionProcessListener l);

    public void addSingleDeviceDetectionProcessListener(DetectionProcessListener l);

    public void removeSingleDeviceDetectionProcessListener(DetectionProcessListener l);
}
