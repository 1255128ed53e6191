package com.oracle.jme.toolkit.logging.core;

/**
 * Accessor for LogCounters.
 * 
 */
public interface LogCountersAccessor {
	/**
	 * Returns LogCounters for given log level or null.
	 * 
	 * @param logLevel logLevel log level to search within.
	 * @return LogCounters for given log level or null.
	 */
	public LogCounters getLogCounters(LogLevel logLevel);
}
