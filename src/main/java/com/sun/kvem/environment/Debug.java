package com.sun.kvem.environment;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Debug output of one class, written to its log4j logger: level 1 at DEBUG, deeper levels at
 * TRACE.
 */
public class Debug {
    private static final Logger LOGGER = Logger.getLogger(Debug.class);

    private final Logger logger;

    private Debug(Class clazz) {
        logger = Logger.getLogger(clazz);
    }

    public static Debug create(Class clazz) {
        return new Debug(clazz);
    }

    /**
     * The message is a MessageFormat pattern when arguments are given.
     */
    public void println(int level, String message, Object... args) {
        Level logLevel = level <= 1 ? Level.DEBUG : Level.TRACE;
        if (logger.isEnabledFor(logLevel)) {
            logger.log(logLevel, args.length == 0 ? message : MessageFormat.format(message, args));
        }
    }

    public void exception(int level, Throwable throwable) {
        logger.log(level <= 1 ? Level.DEBUG : Level.TRACE, throwable, throwable);
    }

    public static void warning(String message) {
        LOGGER.warn(message);
    }
}
