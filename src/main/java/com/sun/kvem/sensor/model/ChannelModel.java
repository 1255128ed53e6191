/*
 * Keeps a channel's description fields and its value, which is held as a BigDecimal in a property
 * adapter. Controls or scripts set the value through setValue or the property, and getValue
 * converts it to the type the data type names.
 */
package com.sun.kvem.sensor.model;

import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;

import java.math.BigDecimal;

/**
 * A channel whose value is a watched property, which the controls and scripts set.
 */
public class ChannelModel implements Channel {
    /**
     * Starts at zero; SensorModel.addChannel listens on this adapter to pass its changes on.
     */
    private final PropertyAdapter<BigDecimal> value = new PropertyAdapter<BigDecimal>(BigDecimal.class, BigDecimal.ZERO);
    private String name;
    private String unit;
    /**
     * Defaults to DOUBLE, so getValue gives Doubles until another type is set.
     */
    private DataType dataType = DataType.DOUBLE;
    private float accuracy;
    private MeasurementRange[] measurementRanges;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public MeasurementRange[] getMeasurementRanges() {
        return measurementRanges;
    }

    public void setMeasurementRanges(MeasurementRange[] measurementRanges) {
        this.measurementRanges = measurementRanges;
    }

    public PropertyAdapter<BigDecimal> getValueProperty() {
        return value;
    }

    public BigDecimal getBigDecimalValue() {
        return value.getValue();
    }

    public Object getValue() {
        BigDecimal current = value.getValue();
        // INTEGER uses intValue, which drops the fraction, so 2.7 gives 2; every other type,
        // OBJECT included, gives a Double.
        return dataType == DataType.INTEGER ? (Object) Integer.valueOf(current.intValue()) : (Object) Double.valueOf(current.doubleValue());
    }

    public void setValue(Object newValue) {
        // A value other than a BigDecimal goes through its text, so Integer 3 becomes 3 and Double
        // 2.5 becomes 2.5; text that is no number throws NumberFormatException.
        value.setValue(newValue instanceof BigDecimal ? (BigDecimal) newValue : new BigDecimal(newValue.toString()));
    }
}
