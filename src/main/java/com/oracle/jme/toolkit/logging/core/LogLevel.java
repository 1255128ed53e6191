package com.oracle.jme.toolkit.logging.core;

/**
 * {@code LogLevel} interface describes log level attributes which 
 * are needed for {@link com.oracle.jme.toolkit.logging.core.LogFile LogFile}.
 * 
 */
public interface LogLevel {

	/**
	 * Returns integer value used for compare operations.
	 * @return integer value used for compare operations
	 */
	public int getLevel();
	
	/**
	 * Returns RGB Color UI key to describe the dependency level 
	 * in UIDefaults. 
	 * @return RGB Color UI key to describe the dependency level.
	 */
	public String getRGBColorUIKey();

	/**
	 * Returns sublevel of this level.
	 * @return sublevel of this level.
	 */
	public LogLevel subLevel();
	
	/**
	 * Returns display name UI key.
	 * @return display name UI key.
	 */
	public String getDisplayNameUIKey();

	/**
	 * Returns name of the level.
	 * @return name of the level.
	 */
	public String name();

	/**
	 * Adjust level by/to specified value. 
	 * 
	 * @return derived level.
	 */
	public LogLevel derive(int lineNumber);
}
