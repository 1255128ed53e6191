package com.sun.kvem.sensor.api;

/**
 * What a sensor is: its URL and its channels.
 */
public interface Sensor {

    /**
     * @return the sensor's URL, <code>sensor:QUANTITY;contextType=TYPE;model=MODEL</code>
     */
    String getURL();

    Channel[] getChannels();
}
