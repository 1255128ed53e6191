package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import org.apache.log4j.Logger;

/**
 * AutotesterHandler is an implementation of CommandHandler that
 * allows for automated test to be run on a JME platform based device.
 */
public class AutotesterHandler implements CommandHandler {
    /** The -X command we respond to */
    private static final String COMMAND = "-Xautotest";

    /** Logger instance  */
    private static final Logger logger = Logger.getLogger(AutotesterHandler.class);

    /** The deviceControllerManager we get our device from */
    private DeviceControllerManager deviceControllerManager;

    /** The AppManagerHelper object we use to run the autotester */
    private AppManagerHelper appManagerHelper;

    /** The full -X command string we respond to */
    private String command;


    /**
     * Set the DeviceControllerManager we use to get our device controller from.
     * @param deviceControllerManager the DeviceControllerManager we use.
     */
    public void setDeviceControllerManager(DeviceControllerManager deviceControllerManager) {
        this.deviceControllerManager = deviceControllerManager;
    }

    /**
     * Set the app Manager helper we use to help us launch the autotester.
     * @param appManagerHelper the AppManagerHelper we use to help us launch the autotester.
     */
    public void setAppManagerHelper(AppManagerHelper appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    /**
     * Call appManagerHelper.launchAutotester with the URL to the JAD when
     * we are told to process our command.
     * @param deviceName The name of the device to perform the required processing against.
     * @param args Any extra argument passed in
     * @param applicationArgs command line arguments to the target application.
     * @param options how the application runs.
     * @throws UeiProxyException if an error occurs performing the action.
     */
    public void processCommand(String deviceName, String[] args, String applicationArgs, RunOptions options) throws UeiProxyException {
        // A command must have been accepted by addSupportedCommand before this is called.
        if (command == null) {
            logger.error("No UEI command given.");
            throw new IllegalArgumentException("No UEI command given.");
        }
        int delimIndex = command.indexOf(':');
        // Rejects a command with no colon, or with the colon as its last character, so the JAD URL
        // passed on is never empty.
        if (delimIndex == -1 || (delimIndex + 1) >= command.length()) {
            logger.error("Wrong format of " + COMMAND + " argument: " + command);
            throw new IllegalArgumentException("Wrong format of " + COMMAND + " argument");
        }
        // The device controller is fetched or created only after the command string has passed the
        // format checks.
        DeviceController deviceController = deviceControllerManager.getOrCreateDeviceController(
            deviceName, args);
        AppManager appManager = (AppManager)deviceController.getObjectFromDevice(AppManager.class, "AppManager");
        String jadUrl = command.substring(delimIndex +1);
        appManagerHelper.launchAutotester(appManager, jadUrl, applicationArgs);
    }

    public int describeExamples(int i, StringBuilder sb) {
        return i;
    }

    /**
     * @return The name of the command that this handler handles.
     */
    public String getCommand() {
        // The guard avoids building trace messages when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("getCommand() -->");
            logger.trace("<-- getCommand() = " + COMMAND);
        }
        return COMMAND;
    }

    /**
     * @return A description of what the command does.
     */
    public String getCommandDescription() {
        if (logger.isTraceEnabled()) {
            logger.trace("getCommandDescription() -->");
        }
        StringBuffer buf = new StringBuffer();
        buf.append(COMMAND);
        buf.append(":<JAD file url>\n");
        buf.append("                   Run in autotest mode");
        if (logger.isTraceEnabled()) {
            logger.trace("<-- getCommandDescription() = " + buf.toString());
        }
        return buf.toString();
    }

    /**
     * @return TRUE if this CommandHandler requires the name of device to run against,
     * and FALSE if not.
     */
    public boolean requiresDeviceName() {
        return true;
    }

    /**
     * Add a supported command to this command handler. The command should start
     * with '-X', the subsequent chars should have been used to determine
     * whether this CommandHandler should be used to handler the command.
     * @param command the command to add.
     * @return TRUE if the command was added, and FALSE if not.
     */
    public boolean addSupportedCommand(String command) {
        // Matches by prefix, so "-Xautotest:<url>" is accepted. Each accepted command replaces the
        // one stored before, so only the last is used.
        if (command.startsWith(COMMAND)) {
            this.command = command;
            return true;
        }
        return false;
    }

}
