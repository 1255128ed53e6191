package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeListener;

/**
 * A sensor as the device reaches it: it measures the values of its channels.
 */
public interface SensorProxy {

    Sensor getSensorInfo();

    boolean init();

    boolean finish();

    /**
     * @return the channel's value, or null for a channel the sensor does not have
     */
    Data measureData(int channelNumber);

    SensorDataWriter getSensorDataWriter();

    boolean isAvailableWritable();

    void addPropertyChangeListener(PropertyChangeListener listener);
}
