package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Handles the UEI "-Xjam" family: a bare "-Xjam", "-Xjam:<option>" or "-Xjam:<option>=<param>",
 * with the command stored by addSupportedCommand.
 */
public class JamHandler implements CommandHandler {
    /** The command string for this handler. */
    private static final String COMMAND = "-Xjam";  // UEI command identifier
    private static final String FORCE_COMMAND = "-Xjam:force"; // OTA force install

    private static final Logger logger = Logger.getLogger(JamHandler.class);
    private boolean otaForceInstall;
    /** The Device Controller Manager. */
    private DeviceControllerManager deviceControllerManager;
    /** The App Manager Helper. */
    private AppManagerHelper appManagerHelper;
    /** The Jam command string. */
    private String command;

    /**
     * Set the Device Controller Manager.
     * 
     * @param deviceControllerManager
     *            The Device Controller Manager
     */
    public void setDeviceControllerManager(DeviceControllerManager deviceControllerManager) {
        this.deviceControllerManager = deviceControllerManager;
    }

    /**
     * Set the AppManagerHelper.
     * 
     * @param appManagerHelper
     *            The AppManagerHelper
     */
    public void setAppManagerHelper(AppManagerHelper appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    /**
     * The jam handler.
     * 
     * @param deviceName
     *            The name of the device to deploy to.
     * @param deviceOptions
     *            Any options needed for the device.
     * @param uploadApp
     *            The midlet to deploy.
     * @param debugMode
     *            Whether debug mode is on/off.
     * @throws UeiProxyException
     */
    public void processCommand(String deviceName, String[] deviceOptions, String uploadApp,
                               DebugMode debugMode) throws UeiProxyException {
        // no command was passed in.
        if (command == null) {
            // The command stays null when no -Xjam command was added, or when the only one added
            // was "-Xjam:force".
            logger.error("No UEI command given.");
            throw new IllegalArgumentException("No UEI command given.");
        }

        // The stored command always starts with "-Xjam", so the only case left here is a bare
        // "-Xjam".
        if(command.length() > COMMAND.length()) {
            String[] noParamCommands = {"list", "storageNames"};
            String[] singleParamCommands = {"install", "remove", "run", "transient"};

            // Rejects commands like "-Xjamx" that passed the startsWith test in
            // addSupportedCommand.
            if(command.charAt(COMMAND.length()) != ':') {
                throw new IllegalArgumentException("Unknown option: " + command);
            }
            // Splits at the first '=' only, so the parameter may hold more:
            // "-Xjam:install=a.jad?x=1" gives option "install" and param "a.jad?x=1".
            int pos = command.indexOf("=");
            String option, oparam;
            if(pos == - 1) {
                option = command.substring("-Xjam:".length());
                oparam = null;
            } else {
                option = command.substring("-Xjam:".length(), pos);
                oparam = command.substring(pos + 1);
            }
            // Only a bare "force" sets the flag here. "force=" leaves an empty param that is not
            // null, so it falls through and is rejected as unknown.
            if(oparam == null && option.equals("force")) {
                otaForceInstall = true;
                return;
            }
            // binarySearch needs both arrays sorted in String order (case-sensitive). New options
            // must keep that order or lookups will miss.
            boolean isSingleParamCommand = Arrays.binarySearch(singleParamCommands, option) >= 0;
            boolean isNoParamCommand     = isSingleParamCommand ? false
						    : Arrays.binarySearch(noParamCommands, option)     >= 0;

            if(!isSingleParamCommand && !isNoParamCommand) {
	        throw new IllegalArgumentException("\"" + option + "\"" + " is not a valid option for" + " -Xjam");
	    }

            // An empty param, as in "install=", is treated the same as a missing one.
            if(oparam == null || oparam.length() == 0) {
                if(isSingleParamCommand) {
                    throw new IllegalArgumentException("You must supply a parameter for \""  +
                        option + "\" command!");
                } else {
                    processNoParamCommand(option, deviceName, deviceOptions);
                }
            } else {
                processSingleParamCommand(option, oparam, deviceName, deviceOptions, uploadApp, debugMode);
            }
        } else { // (command.length() == COMMAND.length())
            // create device controller for default command
            deviceControllerManager.getOrCreateDeviceController(deviceName, deviceOptions);
        }
    }

    /**
     * Retrieves command string for jam handler.
     */
    public String getCommand() {
        logger.trace("getCommand() -->");

	logger.trace("<-- getCommand() = " + COMMAND);

        return COMMAND;
    }

    /**
     * Retrieves a description of the command for the jam handler.
     * 
     * @return String containing brief description of the config command.
     */
    public String getCommandDescription() {
        logger.trace("getCommandDescription() -->");

        StringBuffer desc = new StringBuffer();
        desc.append(COMMAND + "[:install=<JAD file url> | force | list | storageNames |\n");
        desc.append("       run=[<storage name> | <storage number>] |\n");
        desc.append("       remove=[<storage name> | <storage number> | all]]\n");
        desc.append("                   Java Application Manager and support\n");
        desc.append("                   for Over The Air provisioning (OTA)");
        if(logger.isTraceEnabled()) {
            logger.trace("<-- getCommandDescription() = " + desc.toString());
        }

        return desc.toString();
    }

    /**
     * Does the jam handler require a device name?
     */
    public boolean requiresDeviceName() {
        // does require a device name to run the uei command.
        return true;
    }

    /**
     * Adds a supported jam command; if the command is not supported by the handler, then
     * return false.
     * 
     * @return false, if the command is not valid.
     */
    public boolean addSupportedCommand(String command) {
        if(command.startsWith(COMMAND)) {
	    // The flag stays true once the force command has been added, whatever its position.
	    // The force command never replaces the stored command.
	    otaForceInstall = otaForceInstall || command.equals(FORCE_COMMAND);
	    if(!command.equals(FORCE_COMMAND)) {
               this.command = command;
	    }
            return true;
        }
        return false;
    }

    /**
     * Process no parameter command.
     */
    private void processNoParamCommand(String option, 
				       String deviceName, 
				       String[] deviceOptions) throws UeiProxyException {

        DeviceController deviceController =
            deviceControllerManager.getOrCreateDeviceController(deviceName, deviceOptions);

        // getOrCreate means this and the other commands for the same device share one controller.
        AppManager am = (AppManager)deviceController.getObjectFromDevice(AppManager.class,
                                                                         "AppManager");
        try {
            if(option.equals("storageNames")) {
                String[] names = am.getStorageNames();
                for(int i = 0; i < names.length; i++) {
                    System.out.println(names[i]);
                }
            } else if(option.equals("list")) {
                 String[] names = am.getInstalledAppList();
                for(int i = 0; i < names.length; i++) {
                    System.out.println(names[i]);
                }
            }
        } catch(AppManagerException amEx) {
            throw new UeiProxyException("Failed to execute " + "\"" + option + "\"" +
                                        " command!", amEx);
        } catch(RuntimeException rEx) {
            throw new UeiProxyException("Failed to execute " + "\"" + option + "\"" +
                                        " command!", rEx);
        }
    }

    /**
     * Process single parameter command.
     */
    private void processSingleParamCommand(String option, 
                                           String oparam, 
                                           String deviceName, 
                                           String[] deviceOptions, 
                                           String uploadApp,
                                           DebugMode debugMode) throws UeiProxyException {

        DeviceController deviceController =
            deviceControllerManager.getOrCreateDeviceController(deviceName, deviceOptions);
        AppManager am = (AppManager)deviceController.getObjectFromDevice(AppManager.class,
                                                                         "AppManager");
        if(option.equals("transient") || option.equals("run")) {
			String args = null;
            int pos;
            // Splits at the first comma into storage and arguments. For example "1, -v x" gives
            // oparam "1" and args "-v x". Blank args become null.
            if((pos = oparam.indexOf(",")) != -1) {
                args = oparam.substring(pos + 1).trim();
                if(args.length() == 0) args = null;
                oparam = oparam.substring(0, pos);
		}
            if(option.equals("run")) {
				appManagerHelper.runMIDletSuite(deviceController,
												am,
												oparam, // storage name or number
												args, // app arguments
												debugMode); 
            } else {
				appManagerHelper.executeMIDletSuite(deviceController,
													am,
													oparam, // storage name
													true, // removable flag
													uploadApp, 
													debugMode);
            }
        } else if(option.equals("install")) {
            int id = appManagerHelper.installMIDletSuite(deviceController, am, oparam, otaForceInstall);
            // Only a positive id is reported as a successful install.
            if(id > 0) {
                System.out.println("The suite was succesfully installed, ID: " + id);
            }
        } else if(option.equals("remove")) {
            appManagerHelper.removeMIDletSuite(am, oparam); // storage name or number
        }
    }
}
