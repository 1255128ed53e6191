package com.oracle.jme.toolkit.logging.core;

/**
 * This class is used to propagate log append notifications.
 * 
 */
public class LogAppendEvent {

	private LogFile source;	
	private LogCountersAccessor logCountersAccessor;
	private String logLine;
	private LogLevel logLevel;

	/**
	 * All four values are fixed here and the event has no setters. LogFile builds one event per
	 * recorded line and hands the same instance to every listener of that append.
	 */
	public LogAppendEvent(LogFile source, LogCountersAccessor logCountersAccessor, String logLine,
			LogLevel logLevel) {
		this.source = source;
		this.logCountersAccessor = logCountersAccessor;
		this.logLine = logLine;
		this.logLevel = logLevel;
	}

	/**
	 * Returns counters accessor for this event.
	 * 
	 * @return counters accessor for this event.
	 */
	public LogCountersAccessor getLogCountersAccessor() {
		return logCountersAccessor;
	}

	/**
	 * Returns source of this log event.
	 * 
	 * @return source of this log event.
	 */
	public LogFile getSource() {
		return source;
	}

	/**
	 * Returns data that is added to the log.
	 * 
	 * @return logLine data that is added to the log.
	 */
	public String getLogLine() {
		return logLine;
	}

	/**
	 * Returns log level of this event.
	 * 
	 * @return log level of this event.
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}
}
