package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes measured data in the format the device reads.
 */
public interface SensorDataWriter {

    void writeData(ByteArrayOutputStream bas, SensorProxy sensor, Data data) throws IOException;
}
