package com.sun.kvem.sensor.api;

/**
 * The type of a channel's values, with the codes of the measurement data format.
 */
public enum DataType {
    DOUBLE(1), INTEGER(2), OBJECT(4);

    private final int code;

    DataType(int code) {
        this.code = code;
    }

    public static DataType intToType(int code) {
        for (DataType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("No data type " + code);
    }
}
