package com.sun.kvem.beansbinding;

import java.math.BigDecimal;

/**
 * Converts values between the number types and text that bound properties hold.
 */
public class Converter {

    private Converter() {
    }

    /**
     * @return the value as the type (numbers rounded to whole ones for Integer), or the value
     *         itself when it is one already or null
     */
    public static Object defaultConvert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (type == BigDecimal.class) {
            return number;
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(number.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(number.doubleValue());
        } else if (type == String.class) {
            return number.toString();
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }
}
