/*
 * Keeps one process-wide set of device properties, replaced as a whole under the class lock; the
 * typed getters read the current set and use the default only when the key is absent.
 */
package com.sun.kvem;

import java.util.Properties;

/**
 * The properties of the device this process emulates.
 */
public class Device {
    private static Properties properties = new Properties();

    public static synchronized void setProperties(Properties deviceProperties) {
        properties = deviceProperties;
    }

    public static synchronized Properties getProperties() {
        return properties;
    }

    public static int getIntegerProperty(String name, int defaultValue) {
        String value = getProperties().getProperty(name);
        // Blanks are trimmed, and a value that is no integer throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperties().getProperty(name);
        // Any value but "true", ignoring case, reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
