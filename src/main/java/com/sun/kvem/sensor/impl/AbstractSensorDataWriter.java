package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implements <code>SensorDataWriter</code> interface and writes
 * <code>Data</code> objects to a
 * <code>ByteArrayOutputStream</code>.<br>
 * It detects <code>Data</code>'s type and calls abstract
 * <code>writeObjectData</code> method for writing the
 * objects of type different from Double or Integer.
 */
public abstract class AbstractSensorDataWriter implements SensorDataWriter {

    /*
     * Writes given Data object to the given output stream.
     *
     * @param bas a ByteArrayOutputStream to write the data to.
     * @param sensor the sensor proxy the data belongs to.
     * @param data a Data object.
     */
    public final void writeData(ByteArrayOutputStream bas, SensorProxy sensor,
            Data data) throws IOException {

        if (data == null) {
            throw new IOException("Data is null");
        }
        Object[] theData = data.getValues();

        // type tag: 1 = double, 2 = integer, 4 = object
        byte data_type;
        // The type tag comes from the first value only. Every later value must have the same
        // wrapper type, or the casts below throw ClassCastException. An empty values array fails
        // here with an index exception.
        if (theData[0] instanceof Double) {
            data_type = 1;
        } else if (theData[0] instanceof Integer) {
            data_type = 2;
        } else {
            data_type = 4;
        }

        // Wraps the caller's stream without closing it, so bas stays open for more writes after
        // this method returns.
        DataOutputStream out = new DataOutputStream(bas);
        out.writeByte(data_type);
        // Each element is a validity flag, an uncertainty float, then the value. For two doubles:
        // 1 + 4 + 2 * (1 + 4 + 8) = 31 bytes.
        out.writeInt(theData.length);

        for (int j = 0; j < theData.length; j++) {
            out.writeBoolean(data.isValid(j));
            out.writeFloat(data.getUncertainty(j));
            if (data_type == 1) {
                out.writeDouble(((Double) theData[j]).doubleValue());
            } else if (data_type == 2) {
                out.writeInt(((Integer) theData[j]).intValue());
            } else {
                // flush before the object data is written directly
                // to the underlying stream
                out.flush();
                writeObjectData(bas, theData[j]);
            }
        }
        out.flush();
    }

    /**
     * Writes given data object to the output specified by the first argument.
     * This method is called from <code>writeData</code>
     * for writing data of non-primitive types. This method should never write
     * data of primitive wrapper types
     * (<code>java.lang.Integer, java.lang.Double</code>, etc).
     *
     * @param stream an output stream where data should be written.
     * @param theData data to write.
     */
    protected abstract void writeObjectData(ByteArrayOutputStream stream, Object theData);
}
