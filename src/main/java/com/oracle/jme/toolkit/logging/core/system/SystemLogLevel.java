/*
 * Defines the system-console log levels. Each has an integer code and UI resource keys built from
 * its name, and a static map filled once when the enum loads turns a code back into its level.
 */
package com.oracle.jme.toolkit.logging.core.system;

import com.oracle.jme.toolkit.logging.core.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines types of device system output console.
 */
public enum SystemLogLevel implements LogLevel {
    ERROR(0),
    STANDARD(1),
    ALL(2);
    private static final Map<Integer, SystemLogLevel> intToLevel = new HashMap<Integer, SystemLogLevel>();

    static {
        for (SystemLogLevel level : values()) {
            intToLevel.put(level.getLevel(), level);
        }
    }

    private int level;

    SystemLogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public String getRGBColorUIKey() {
        // ALL has no color key of its own and reuses STANDARD's,
        // "LOG.LEVEL.CONSOLE.STANDARD.COLOR".
        if (ALL == this) {
            return STANDARD.getRGBColorUIKey();
        }
        return "LOG.LEVEL.CONSOLE." + name() + ".COLOR";
    }

    public String getDisplayNameUIKey() {
        return "LOG.LEVEL.CONSOLE." + name() + ".NAME";
    }

    /**
     * Looks the code up in the shared map, so 0 gives ERROR and 2 gives ALL, while a code with no
     * constant, such as 3, gives null.
     */
    public LogLevel derive(int level) {
        return intToLevel.get(Integer.valueOf(level));
    }

    /**
     * ERROR and STANDARD both have ALL as their sub-level, and ALL has none.
     */
    public LogLevel subLevel() {
        return ALL == this ? null : ALL;
    }
}
