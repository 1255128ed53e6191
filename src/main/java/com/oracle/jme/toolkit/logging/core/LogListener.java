package com.oracle.jme.toolkit.logging.core;

/**
 * Listen for appended to the log file lines.
 * 
 */
public interface LogListener {
	/**
	 * Notification about line appended to the log file.
	 * 
	 * @param logAppendEvent event to propagate
	 */
	public void lineAppended(LogAppendEvent logAppendEvent);
}
