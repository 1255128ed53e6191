package com.sun.kvem.sensor.model;

/**
 * Values measured on a channel, each with its uncertainty and whether it is valid.
 */
public class Data {
    private final Object[] values;
    private final float uncertainty;
    private final boolean valid;

    public Data(Object value, float uncertainty, boolean valid) {
        this.values = new Object[] {value};
        this.uncertainty = uncertainty;
        this.valid = valid;
    }

    public Object[] getValues() {
        return values;
    }

    public boolean isValid(int index) {
        return valid;
    }

    public float getUncertainty(int index) {
        return uncertainty;
    }
}
