package com.sun.kvem.sensor.api;

/**
 * One measured quantity of a sensor.
 */
public interface Channel {

    String getName();

    void setName(String name);

    String getUnit();

    void setUnit(String unit);

    DataType getDataType();

    void setDataType(DataType dataType);

    void setAccuracy(float accuracy);

    MeasurementRange[] getMeasurementRanges();

    void setMeasurementRanges(MeasurementRange[] ranges);

    /**
     * @return the value (a Double or an Integer, by the data type)
     */
    Object getValue();

    void setValue(Object value);
}
