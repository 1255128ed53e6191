package com.sun.jme.toolkit.ueiproxy;

public interface CommandHandler {
    
    /**
     * Failures are signalled by throwing UeiProxyException, not by a return value. When
     * requiresDeviceName returns false, callers may leave deviceName unspecified, so
     * implementations must cope without it.
     */
    void processCommand(String command, String []args,
	    String deviceName, RunOptions options) throws
	    UeiProxyException;

    String getCommand();

    String getCommandDescription();

    /**
     * Print a description of example commands.
     *
     * @param i index of the first example to print
     * @param sb StringBuilder to print the description with
     * @return The index of the last examples printed to allow reentry
     */
    int describeExamples(int i, StringBuilder sb);
    
    /**
     * Some commands do not require to specify a device name on the
     * command line. For example, if there is only one device defined
     * in the udel configuration file.
     * 
     * @return true If a device must be specified, false, if the device name
     *              is optional.
     */
    boolean requiresDeviceName();

    boolean addSupportedCommand(String supportedCommand);

}
