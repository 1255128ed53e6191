package com.oracle.jme.toolkit.logging.core.device;

import com.oracle.jme.toolkit.logging.core.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging levels used in device.
 * 
 */
public enum DeviceLogLevel implements LogLevel {

    /*
     * Do not change the ordering here...subLevel() relies on it.
     */
    FATAL(0),
    /**
     * Each numeric level equals its ordinal. subLevel() steps by ordinal and derive() looks up by
     * number, so both agree only while the two stay in step.
     */
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    TRACE(5);
    //helper for lookup..
    private static final Map<Integer, DeviceLogLevel> intToLevel;//used  by derive
    // the  level...
    private int level;

    //initialize the lookup maps...
    static {
        // This is filled once all constants exist. derive() returns null for any number outside 0
        // to 5.
        intToLevel = new HashMap<Integer, DeviceLogLevel>();

        for (DeviceLogLevel localLevel : DeviceLogLevel.values()) {
            intToLevel.put(localLevel.getLevel(), localLevel);

        }
    }

    private DeviceLogLevel(int level) {
        this.level = level;

    }

    public int getLevel() {
        return level;
    }

    public String getRGBColorUIKey() {
        return "LOG.LEVEL.DEVICE." + //NOI18N
                name() + ".COLOR";//NOI18N
    }

    public String getDisplayNameUIKey() {
        return "LOG.LEVEL.DEVICE." + //NOI18N
                name() + ".NAME";//NOI18N
    }

    /**
     * The result does not depend on which constant this is called on.
     */
    public LogLevel derive(int i) {
        return intToLevel.get(i);
    }

    /**
     * Returns the next, more verbose level: WARN gives INFO. TRACE has none and gives null.
     */
    public LogLevel subLevel() {
        int ordinal = ordinal();
        if (ordinal == DeviceLogLevel.values().length - 1) {//last item...
            return null;
        } else {
            return DeviceLogLevel.values()[ordinal + 1];
        }

    }
}
