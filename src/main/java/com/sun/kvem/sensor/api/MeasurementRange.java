/*
 * Stores a channel's smallest value, largest value and resolution as BigDecimals, built either
 * from doubles or from ints; the values are fixed once built.
 */
package com.sun.kvem.sensor.api;

import java.math.BigDecimal;

/**
 * The smallest and largest values a channel measures, and the step between two values.
 */
public class MeasurementRange {
    private final BigDecimal smallest;
    private final BigDecimal largest;
    private final BigDecimal resolution;

    public MeasurementRange(double smallest, double largest, double resolution) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1
        // instead of the long binary expansion new BigDecimal(0.1) gives.
        this(BigDecimal.valueOf(smallest), BigDecimal.valueOf(largest), BigDecimal.valueOf(resolution));
    }

    public MeasurementRange(int smallest, int largest, int resolution) {
        // Ints convert exactly with scale zero, so 5 stays 5.
        this(new BigDecimal(smallest), new BigDecimal(largest), new BigDecimal(resolution));
    }

    private MeasurementRange(BigDecimal smallest, BigDecimal largest, BigDecimal resolution) {
        this.smallest = smallest;
        this.largest = largest;
        this.resolution = resolution;
    }

    public BigDecimal getSmallest() {
        return smallest;
    }

    public BigDecimal getLargest() {
        return largest;
    }

    public BigDecimal getResolution() {
        return resolution;
    }
}
