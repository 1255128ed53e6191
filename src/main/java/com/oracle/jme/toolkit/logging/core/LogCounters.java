package com.oracle.jme.toolkit.logging.core;

/**
 * Container for log statistics.
 * 
 */
public class LogCounters {
	/**
	 * Neither field changes after construction. LogStatistics replaces the whole object on each
	 * appended line, so a held instance stays a snapshot.
	 */
	private int numberOfLines;
	private int numberOfCharacters;
	
	/**
	 * Constructor.
	 * 
	 * @param numberOfLines total number of lines.
	 * @param numberOfCharacters total number of characters.
	 */
	public LogCounters(int numberOfLines, int numberOfCharacters) {
		this.numberOfLines = numberOfLines;
		this.numberOfCharacters = numberOfCharacters;
	}

	/**
	 * Returns total number of lines.
	 * 
	 * @return total number of lines.
	 */
	public int getNumberOfLines() {
		return numberOfLines;
	}

	/**
	 * Returns total number of characters.
	 * 
	 * @return total number of characters.
	 */
	public int getNumberOfCharacters() {
		return numberOfCharacters;
	}
}
