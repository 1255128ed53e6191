package com.sun.kvem.sensor.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes measured data in the device's format; a value that is no number as its text (UTF).
 */
public class DefaultSensorDataWriter extends AbstractSensorDataWriter {
    private static final DefaultSensorDataWriter INSTANCE = new DefaultSensorDataWriter();

    public static DefaultSensorDataWriter getInstance() {
        return INSTANCE;
    }

    protected void writeObjectData(ByteArrayOutputStream stream, Object theData) {
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeUTF(String.valueOf(theData));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
