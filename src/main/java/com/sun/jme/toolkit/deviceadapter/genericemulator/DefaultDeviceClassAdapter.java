/*
 * Holds the launch settings for an emulator: the command line, its string and file properties, and
 * the connect timeout. EmulatorConnection reads these settings each time it starts an emulator
 * process and waits for it to register. The fields are plain values with no checks, so null or
 * zero passes through unchanged. The command-line setters and getters are final, so a subclass can
 * override only the timeout accessors and init.
 */
package com.sun.jme.toolkit.deviceadapter.genericemulator;

/**
 * Default DeviceClassAdapter. 
 */
public class DefaultDeviceClassAdapter implements DeviceClassAdapter {

    /**
	 * Command line property file.
	 */
	private String commandLineFileProperties;

    /**
	 * Command line properties.
	 */
	private String commandLineStringProperties;
	
    /**
	 * Command line.
	 */
	private String commandLine;

    /**
     * Connect timeout.
     */
    private int connectTimeout;

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#setCommandLineFileProperties(java.lang.String)
     */
    public final void setCommandLineFileProperties(String commandLineFileProperties) {
        // The value is stored as given, including null, and is handed to the emulator runner when
        // each connection starts.
        this.commandLineFileProperties = commandLineFileProperties;
    }
    
    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#getCommandLineFileProperties()
     */
    public final String getCommandLineFileProperties() {
        return commandLineFileProperties;
    }
    
    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#setCommandLineStringProperties(java.lang.String)
     */
    public final void setCommandLineStringProperties(String commandLineStringProperties) {
        this.commandLineStringProperties = commandLineStringProperties;
    }
    
    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#getCommandLineStringProperties()
     */
    public final String getCommandLineStringProperties() {
        return commandLineStringProperties;
    }
    
    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#setCommandLine(java.lang.String)
     */
    public final void setCommandLine(String commandLine) {
        // This is read once per connection start, so a change affects only emulators started
        // afterwards.
        this.commandLine = commandLine;
    }
    
    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#getCommandLine()
     */
    public final String getCommandLine() {
        return commandLine;
    }

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#setConnectTimeout(int)
     */
    public void setConnectTimeout(int timeout) {
        // The registration wait uses this value as milliseconds. With zero or a negative value,
        // the wait loop never runs, so the emulator is stopped and reported unavailable unless it
        // has already registered.
        connectTimeout = timeout;
    }

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#getConnectTimeout()
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericemulator.DeviceClassAdapter#init(int)
     */
    public void init(int deviceId) {
        // do nothing
    }
    
}
