/*
 * Collects a channel's settings as strings and numbers, then turns them into a ChannelModel. Name,
 * unit, type and accuracy go to the model at once, while the value and range strings are kept
 * until create parses them according to the data type. setDataType and the string setters must
 * therefore be called before create.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;

/**
 * Builds a channel model from string configuration values.
 */
public class DefaultGuiChannelProxy {

    private Channel channel = new ChannelModel();
    /**
     * Kept as text because the number type they are parsed into is decided only in create.
     */
    private String value;
    private String measurementSmallest;
    private String measurementLargest;
    private String measurementResolution;

    public Channel getChannelInfo() {
        return channel;
    }

    /**
     * Parses the stored strings as double or int, matching the data type, and stores the value and
     * a single measurement range. A missing or malformed string makes the parse throw, and a data
     * type other than DOUBLE or INTEGER leaves the value and ranges unset.
     */
    public void create() {
        switch (channel.getDataType()) {
            case DOUBLE:
                channel.setValue(Double.parseDouble(value));
                channel.setMeasurementRanges(new MeasurementRange[]{
                            new MeasurementRange(Double.parseDouble(measurementSmallest),
                            Double.parseDouble(measurementLargest),
                            Double.parseDouble(measurementResolution))
                        });
                break;
            case INTEGER:
                channel.setValue(Integer.parseInt(value));
                channel.setMeasurementRanges(new MeasurementRange[]{
                            new MeasurementRange(Integer.parseInt(measurementSmallest),
                            Integer.parseInt(measurementLargest),
                            Integer.parseInt(measurementResolution))
                        });
                break;
        }
    }

    public void setName(String name) {
        channel.setName(name);
    }

    public void setUnit(String unit) {
        channel.setUnit(unit);
    }

    public void setInitValue(String value) {
        this.value = value;
    }

    /**
     * The int code is turned into a DataType by DataType.intToType, and create later uses that
     * type to choose how to parse.
     */
    public void setDataType(int dataType) {
        channel.setDataType(DataType.intToType(dataType));
    }

    public void setAccuracy(int accuracy) {
        channel.setAccuracy(accuracy);
    }

    public void setSmallest(String measurementSmallest) {
        this.measurementSmallest = measurementSmallest;
    }

    public void setLargest(String measurementLargest) {
        this.measurementLargest = measurementLargest;
    }

    public void setResolution(String measurementResolution) {
        this.measurementResolution = measurementResolution;
    }
}
