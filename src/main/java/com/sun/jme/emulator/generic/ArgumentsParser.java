package com.sun.jme.emulator.generic;

import java.io.IOException;

public interface ArgumentsParser {

    /**
     * @return Whether the VM should be started minimized.
     */
    public boolean isMinimized();

    /**
     * @return Application name buffer.
     */
    public StringBuffer getAppName();

    /**
     * @return Emulator syntax.
     */
    public String emulatorSyntax();

    /**
     * @return The id of the device to be loaded.
     */
    public int getDeviceId();

    /**
     * @return The port number of the port connected to the VM that handles
     *  stdout.
     */
    public int getStdoutPortNumber();

    /**
     * @return The port number of the port connected to the VM that handles
     *  stderr.
     */
    public int getStderrPortNumber();

    /**
     * @return The port number of the port connected to the VM that handles
     *  jvm debugger.
     */
    public int getJdwpPortNumber();

    /**
     * Parses the emulator arguments. AbstractArgumentParser.create calls this before
     * processDeviceProperties and getDeviceId, so whatever getDeviceId reports must be known once
     * this returns.
     */
    public void processArguments(String[] args);

    /**
     * Loads the device properties and publishes them as system properties.
     *
     * @throws java.io.IOException
     */
    void processDeviceProperties() throws IOException;
}
