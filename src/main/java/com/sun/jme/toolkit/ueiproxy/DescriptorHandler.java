package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import org.apache.log4j.Logger;

/**
 * Handler of the UEI proxy. This class recognizes the <b>-Xdescriptor</b>
 * argument and initializes execution of specified descriptor file.
 *
 */
public class DescriptorHandler implements CommandHandler {

    /** The command of this handler */
    private static final String COMMAND = "-Xdescriptor";
    /** Logger */
    private static final Logger logger = Logger.getLogger(DescriptorHandler.class);

    /** The device controller manager to create device controllers. */
    private DeviceControllerManager deviceControllerManager;
    private AppManagerHelper appManagerHelper;
    private String command;

    /**
     * Sets the device controller manager for the handler.
     *
     * @param deviceControllerManager The device controller manager to be set
     */
    public void setDeviceControllerManager(DeviceControllerManager deviceControllerManager) {
        this.deviceControllerManager = deviceControllerManager;
    }

    /**
     * Sets the appManagerHelper for this handler.
     *
     * @param appManagerHelper an instance of the helper class
     */
    public void setAppManagerHelper(AppManagerHelper appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    /**
     * Activates the handler. Obtains the AppManager from the device
     * and lets the helper execute the MIDlet suite named by the
     * part of the command after the colon.
     *
     * @param devName The PI device name
     * @param devPort The PI device port numbers
     * @param parameter The command argument(s)
     * @param options How the suite runs
     * @throws UeiProxyException if executing the MIDlet suite fails
     * @throws IllegalArgumentException if the command is missing or malformed
     */
    @Override
    public void processCommand(String devName, String[] devPort, String parameter, RunOptions options)
        throws UeiProxyException {

        // The command is stored only by addSupportedCommand, so that method must have accepted an
        // argument before this one runs.
        if (command == null) {
            logger.error("No UEI command given.");
            throw new IllegalArgumentException("No UEI command given.");
        }

        // Only the first colon splits the argument, so later colons stay in the name:
        // "-Xdescriptor:C:\a.jad" yields "C:\a.jad".
        final int len = command.indexOf(':');
        // A colon with at least one character after it is required, so both "-Xdescriptor" and
        // "-Xdescriptor:" are rejected here.
        if (len == -1 || (len + 1) >= command.length()) {
            logger.error("Wrong format of -Xdescriptor argument: " + command);
            throw new IllegalArgumentException("Wrong format of -Xdescriptor argument");
        }

        // The argument is checked before this call, so a malformed one never creates a device
        // controller.
        DeviceController mDeviceController = deviceControllerManager
            .getOrCreateDeviceController(devName, devPort);
        AppManager mAppManager
            = (AppManager) mDeviceController.getObjectFromDevice(AppManager.class, "AppManager");

        // For "-Xdescriptor:app.jad", len is 12 and the name is "app.jad".
        String programName = command.substring(len + 1);

        appManagerHelper.executeMIDletSuite(mDeviceController, mAppManager, programName, true, parameter, true, options,
                deviceControllerManager.isSupportsFileProtocol(mDeviceController.getDeviceId()));
    }

    public int describeExamples(int i, StringBuilder sb) {
        return i;
    }

    /**
     * Gets the UEI command definition of the command processed by this
     * command handler. The returned string identifies which UEI proxy
     * command this handler should receive.
     *
     * @return The UEI command
     */
    @Override
    public String getCommand() {
        logger.trace("getCommand() -->");
        final String cmd = COMMAND;
        logger.trace("<-- getCommand() = " + cmd);
        return cmd;
    }

    /**
     * Gets the help string which describes the UEI command processed
     * by this command handler and detailed usage of the command.
     *
     * @return The help string
     */
    @Override
    public String getCommandDescription() {
        logger.trace("getCommandDescription() -->");
        StringBuffer buf = new StringBuffer();

        buf.append("-Xdescriptor:<JAD file name>\n");
        buf.append("                   The JAD file to be executed\n");

        // This guard keeps the help text from being built again when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("<-- getCommandDescription() = " + buf.toString());
        }
        return buf.toString();
    }

    /**
     * Indicates whether this handler requires the PI device name
     * argument or not.
     *
     * @return <code>true</code> if device name is required,
     * <code>false</code> otherwise
     */
    @Override
    public boolean requiresDeviceName() {
        // The device name is needed to look up or create the device controller in processCommand.
        return true;
    }

    @Override
    public boolean addSupportedCommand(String command) {
        // The match is by prefix, so any argument beginning with "-Xdescriptor" is accepted. Each
        // accepted command replaces the one before.
        if (command.startsWith(COMMAND)) {
            this.command = command;
            return true;
        } else {
            return false;
        }
    }

}
