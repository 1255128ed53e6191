package com.sun.jme.toolkit.devicedetection.api;

import java.beans.PropertyChangeListener;

/**
 * Performs a continuous automatic detection of devices. All listeners will be
 * informed about detection of new devices or the removal of devices like any
 * other detector. The period of the continuous detection can be set using the
 * setter <code>setDetectionPeriod</code>.
 *
 * @see #setDetectionPeriod(long)
 */
public interface AutomaticDeviceTypeDetector {

    /**
     * Performs a detection of the given physical device.
     *
     * @param deviceAddress address of the device to detect
     */
    public void detectNow(DeviceAddress deviceAddress);

    /**
     * Performs a detection of the device types of all devices which the serial
     * port is wired with.
     */
    public void detectNow();

    /**
     * Sets the interval, in milliseconds, between two runs of the continuous detection.
     */
    public void setDetectionPeriod(long milliSeconds);

    public long getDetectionPeriod();

    /**
     * Registers a listener that is told about property changes of this detector.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl);

    public void removePropertyChangeListener(PropertyChangeListener pcl);
}
