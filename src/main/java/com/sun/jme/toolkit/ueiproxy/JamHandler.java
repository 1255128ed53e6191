/*
 * Handles the -Xjam family of emulator arguments, which manage MIDlet suites on a device.
 * addSupportedCommand runs first and collects the arguments: -Xjam:force only sets the OTA force
 * flag, and any other -Xjam argument becomes the stored command. processCommand then splits that
 * command into an option name and an optional value, checks them against fixed option lists and
 * dispatches. A bare -Xjam just obtains the device, list and storageNames go to
 * processNoParamCommand, and install, remove, run and transient go to processSingleParamCommand,
 * which delegates to AppManagerHelper. Both setters must be called before processCommand, because
 * the dispatch paths call methods on those fields.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Java(tm) Application Manager command handler class
 * <p/>
 * We check validity of the options given with the JAM command
 * and pass them on to the device.
 *
 */
public class JamHandler implements CommandHandler {

    /**
     * Its length of 5 is the index where the ':' separator must stand in any longer -Xjam
     * argument.
     */
    private static final String COMMAND = "-Xjam";
    /**
     * Used both as the literal argument and in offset arithmetic: its length 11 minus 5 gives 6,
     * the index just past "-Xjam:".
     */
    private static final String FORCE_COMMAND = "-Xjam:force";
    private static final Logger logger = Logger.getLogger(JamHandler.class);
    /**
     * Set to true either by a separate -Xjam:force argument or by parsing; nothing here resets it,
     * and it reaches installMIDletSuite only.
     */
    private boolean otaForceInstall;
    private DeviceControllerManager deviceControllerManager;
    private AppManagerHelper appManagerHelper;
    /**
     * The last non-force -Xjam argument seen; it stays null if only -Xjam:force was supplied.
     */
    private String command;

    public void setDeviceControllerManager(DeviceControllerManager value) {
        this.deviceControllerManager = value;
    }

    public void setAppManagerHelper(AppManagerHelper value) {
        this.appManagerHelper = value;
    }

    /**
     * {@inheritDoc}
     */
    public void processCommand(final String deviceName,
                               final String[] deviceArgs,
                               String domain,
                               final RunOptions runOptions)
            throws UeiProxyException {
        // A lone -Xjam:force is never stored, so it alone ends up here and is rejected.
        if (command == null) {
            logger.error("No UEI command given.");
            throw new IllegalArgumentException("No UEI command given.");
        } else {
            if (command.length() > COMMAND.length()) {
                // There are ':' and parameters
                String[] listOptions = {"list", "storageNames"};
                String[] paramOptions = {"install", "remove", "run", "transient"};
                String option;
                String optionValue;

                // Catches arguments like "-Xjamfoo", which share the prefix but lack the colon.
                if (command.charAt(COMMAND.length()) != ':') {
                    throw new IllegalArgumentException("Unknown option: "
                            + command);
                }
                // For "-Xjam:install=a.jad", idx is 13, so option = substring(6,13) = "install"
                // and the value is "a.jad"; only the first '=' splits.
                int idx = command.indexOf("=");
                if (idx == -1) {
                    // Without '=', everything after the colon is the option name, e.g.
                    // "-Xjam:list" gives "list" with a null value.
                    option = command.substring(FORCE_COMMAND.length() - 5);
                    optionValue = null;
                } else {
                    option = command.substring(FORCE_COMMAND.length() - 5, idx);
                    optionValue = command.substring(idx + 1);
                }

                // The force form can also arrive through this path, but it only works without a
                // value; "force=x" falls through and is rejected as invalid.
                if (optionValue == null && option.equals("force")) {
                    otaForceInstall = true;
                } else {
                    // Arrays.binarySearch needs sorted input; both literal arrays are in ascending
                    // order, and reordering them would make valid options fail the lookup.
                    boolean validParamOption = (Arrays.binarySearch(paramOptions, option) >= 0);
                    boolean validOption =
                            (validParamOption ||
                                    (Arrays.binarySearch(listOptions, option) >= 0));

                    if (!validOption) {
                        throw new IllegalArgumentException("\"" + option + "\"" +
                                " is not a valid option for" + " " + COMMAND);
                    }
                    // An empty value such as "-Xjam:list=" is treated like no value, so list and
                    // storageNames still work, while "install=" is rejected.
                    if (optionValue == null || optionValue.length() == 0) {
                        if (validParamOption) {
                            throw new IllegalArgumentException("You must supply a parameter " +
                                    "for \"" + option + "\" command!");
                        }
                        // These commands launch no application, so profiler or network monitor
                        // options cannot be honoured.
                        failTurnedOnProfilerAndNetworkMonitor(runOptions);
                        processNoParamCommand(option, deviceName, deviceArgs);
                    } else {
                        // Single parameter command
                        DeviceController deviceController =
                                deviceControllerManager.getOrCreateDeviceController(deviceName,
                                        deviceArgs);
                        DeviceManagerConnector connector =
                                deviceControllerManager.getDeviceManagerConnector();
                        File deviceWorkDirectory =
                                connector.getDeviceManager().getDeviceWorkDirectory(deviceController.getDeviceId());
                        try {
                            // A domain given by the caller takes priority; otherwise it is read
                            // from the device work directory, even for remove, which does not use
                            // it.
                            if (domain == null) {
                                domain = AppManagerHelper.getDomain(deviceWorkDirectory);
                            }
                        } catch (IOException e) {
                            throw new UeiProxyException("Failed to load the device.properties file", e);
                        }
                        processSingleParamCommand(option, optionValue, deviceName, deviceArgs,
                                domain, runOptions);
                    }
                }
            } else {
                // Just -Xjam
                failTurnedOnProfilerAndNetworkMonitor(runOptions);
                // Only obtains or starts the device; no suite operation runs.
                deviceControllerManager.getOrCreateDeviceController(deviceName, deviceArgs);
            }
        }
    }

    /**
     * Throws if profiling or network monitoring was requested, checking the profiler first, for
     * commands that run no MIDlet.
     */
    private void failTurnedOnProfilerAndNetworkMonitor(RunOptions runOptions)
            throws UeiProxyException {
        if (runOptions.isProfile()) {
            throw new UeiProxyException(
                    "Application to run must be specified to use profiler");
        }
        if (runOptions.isNetworkMonitor()) {
            throw new UeiProxyException(
                    "Application to run must be specified to use network monitor");
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getCommand() {
        logger.trace("getCommand() -->");
        logger.trace("<-- getCommand() = " + COMMAND);
        return COMMAND;
    }

    /**
     * {@inheritDoc}
     */
    public String getCommandDescription() {
        logger.trace("getCommandDescription() -->");
        StringBuffer desc = new StringBuffer();

        desc.append("  -Xjam") ;
        desc.append("[:install=<JAD file url> | force | list | storageNames |\n") ;
        desc.append("         run=[<storage name> | <storage number>][,<MIDlet class name>] |\n") ;
        desc.append("         remove=[<storage name> | <storage number> | all] |\n") ;
        desc.append("         transient=<JAD file url>]\n") ;
        desc.append("                     Java Application Manager and support\n");
        desc.append("                     for Over The Air provisioning (OTA)") ;

        if (logger.isTraceEnabled()) {
            logger.trace("<-- getCommandDescription() = " + desc.toString());
        }
        return desc.toString() ;
    }

    public boolean requiresDeviceName() {
        return true;
    }

    /**
     * Claims any argument starting with -Xjam. Force is kept apart from command so that it applies
     * regardless of its position relative to the other -Xjam argument.
     */
    public boolean addSupportedCommand(final String command) {
        if (command.startsWith(COMMAND)) {
            // -Xjam:force forces the install wherever it stands among the -Xjam arguments.
            if (command.equals(FORCE_COMMAND)) {
                otaForceInstall = true;
            } else { // There is no need to save -Xjam:force
                // A later -Xjam argument replaces an earlier one.
                this.command = command;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs list or storageNames against the device's AppManager and prints results to standard
     * output. Any AppManagerException or RuntimeException is wrapped in UeiProxyException naming
     * the command.
     */
    private void processNoParamCommand(String cmd, final String deviceName,
                                       final String[] deviceArgs) throws UeiProxyException {
        // The device is started headless for these commands
        String[] args =
                new String[1 + (deviceArgs == null ? 0 : deviceArgs.length)];
        if (deviceArgs != null) {
            System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
        }
        // The headless flag is appended after the caller's device arguments; with null deviceArgs
        // the array holds only this flag.
        args[args.length - 1] = "-Demulator.headless=true";
        // Checked before getOrCreateDeviceController so that only an emulator started by this call
        // is stopped afterwards, leaving an already running one alive.
        boolean emulatorRun = deviceControllerManager.isEmulatorRun(deviceName);
        DeviceController deviceController =
                deviceControllerManager.getOrCreateDeviceController(deviceName, args);
        AppManager appManager =
                (AppManager) deviceController.getObjectFromDevice(AppManager.class,
                        "AppManager");
        try {
            if (cmd.equals("storageNames")) {
                String[] names = appManager.getStorageNames();
                for (int i = 0; i < names.length; i++) {
                    System.out.println(names[i]);
                }
                if (!emulatorRun) {
                    deviceControllerManager.stopEmulator(deviceController.getDeviceId());
                }
            } else if (cmd.equals("list")) {
                ArrayList descriptors = MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
                MIDletSuiteDescriptor desc;
                int index = 1;
                java.util.Iterator i = descriptors.iterator();
                while (i.hasNext()) {
                    desc = (MIDletSuiteDescriptor)i.next();
                    // If the suite is installed via the local server, revert installed from field
                    String url = desc.getUrl();
                    // Suites installed through the local server carry a rewritten URL;
                    // extractOriginalURL recovers the URL the user supplied, and the descriptor is
                    // updated only when the two differ.
                    if (url != null && (!"".equals(url))) {
                        String originalUrl = ServerRunner.extractOriginalURL(url);
                        if (!url.equals(originalUrl)) {
                            desc.setUrl(originalUrl);
                        }
                    }
                    // Suites are numbered from 1 in descriptor order; install reports its ID by
                    // the same scheme.
                    printSuiteInfo(index++, desc);
                }
                if (!emulatorRun) {
                    deviceControllerManager.stopEmulator(deviceController.getDeviceId());
                }
            }
        } catch (AppManagerException e) {
            throw new UeiProxyException("Failed to execute \"" + cmd + "\"" +
                    " command!", e);
        } catch (RuntimeException e) {
            throw new UeiProxyException("Failed to execute \"" + cmd + "\"" +
                    " command!", e);
        }
    }

    /**
     * Prints one suite block; the storage name is rebuilt from name and vendor, not read from the
     * descriptor.
     */
    private void printSuiteInfo(int index, MIDletSuiteDescriptor desc) {
        System.out.println("[" + index + "]");
        System.out.println("  Name: " + desc.getName());
        System.out.println("  Vendor: " + desc.getVendor());
        System.out.println("  Version: " + desc.getVersion());
        System.out.println("  Description: " + desc.getDescription());
        System.out.println("  Storage name: " +
                appManagerHelper.constructBaseStorageName(desc.getName(), desc.getVendor()));
        // Integer division truncates, so 1500 bytes prints "1K" and anything under 1024 bytes
        // prints "0K".
        System.out.println("  Size: " + (desc.getSize() / 1024) + "K");
        System.out.println("  Installed From: " + desc.getUrl());
        System.out.println("  MIDlets:");
        String[] displayNames = desc.getDisplayNames();
        for (int i = 0; i < displayNames.length; i++) {
            System.out.println("    " + displayNames[i]);
        }
    }

    /**
     * Executes install, remove, run or transient with a non-empty argument. Unlike install and
     * remove, run and transient may use the profiler and network monitor, since they launch a
     * MIDlet.
     */
    private void processSingleParamCommand(final String cmd, String arg,
                                           final String deviceName, String[] locationArgs,
                                           final String domain, final RunOptions runOptions)
            throws UeiProxyException {
        if (cmd.equals("install") || cmd.equals("remove")) {
            failTurnedOnProfilerAndNetworkMonitor(runOptions);
        }
        // locationArgs are passed unchanged, so unlike the list commands the device is not forced
        // headless.
        DeviceController deviceController = deviceControllerManager.getOrCreateDeviceController(deviceName,
                locationArgs);
        AppManager appManager =
                (AppManager) deviceController.getObjectFromDevice(AppManager.class,
                        "AppManager");
        boolean supportsFileProtocol =
                deviceControllerManager.isSupportsFileProtocol(deviceController.getDeviceId());
        if (cmd.equals("transient") || cmd.equals("run")) {
            String midletClassName = null;
            // The argument may name a MIDlet after the first comma: "Games, com.x.Main" gives
            // suite "Games" and class "com.x.Main"; "Games," leaves the class null.
            int idx = arg.indexOf(",");
            if (idx != -1) {
                midletClassName = arg.substring(idx + 1).trim();
                if (midletClassName.length() == 0) {
                    midletClassName = null;
                }
                arg = arg.substring(0, idx);
            }
            // Blocks before launch so the network monitor is attached before the MIDlet starts
            // producing traffic.
            if (runOptions.isSuspendNetworkMonitor()) {
                System.out.println("Waiting while network monitor attaches");
                deviceController.waitForNetMonitorAttached();
            }
            if (cmd.equals("run")) {
                appManagerHelper.runMIDletSuite(deviceController, appManager, arg, midletClassName,
                        runOptions);
            } else {
                appManagerHelper.executeMIDletSuite(deviceController, appManager, arg, true,
                        domain, true, runOptions, supportsFileProtocol);
            }
        } else if (cmd.equals("install")) {
            // A null key means no suite key came back from the install, and no ID is printed.
            String key = appManagerHelper.installMIDletSuite(deviceController, appManager, arg,
                    otaForceInstall, supportsFileProtocol, domain);
            if (key != null) {
                ArrayList descriptors = null;
                try {
                    // A failure to list suites only suppresses the ID message; the install has
                    // already happened.
                    descriptors = MIDletSuiteDescriptor.getSuitesDescriptors(appManager);
                } catch (AppManagerException e) {
                    // Ignore it
                }
                if (descriptors != null && descriptors.size() > 0) {
                    MIDletSuiteDescriptor desc;
                    // The ID is the 1-based position of the matching key in the suite list,
                    // matching the numbering printed by list.
                    int id = 1;
                    java.util.Iterator i = descriptors.iterator();
                    while (i.hasNext()) {
                        desc = (MIDletSuiteDescriptor)i.next();
                        if (key.equals(desc.getSuiteKey())) {
                            System.out.println("The suite was successfully installed, ID: " + id);
                        }
                        id++;
                    }
                }
            }
        } else if (cmd.equals("remove")) {
            appManagerHelper.removeMIDletSuite(appManager, arg);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Print example usages
     */
    public int describeExamples(int counter, StringBuilder buf) {
        // Numbering continues from counter so examples from several handlers form one sequence.
        int i = counter;
        String deviceName = "JavaMEPhone1";

        buf.append("  ");
        buf.append(i++).append(".");
        buf.append(" emulator.exe -Xjam -Xdevice:" + deviceName + "\n");
        buf.append("                    Run the device \"" + deviceName + "\" emulator");

        // Returns how many examples were appended, here always 1, so the caller can advance its
        // counter.
        return i - counter;
    }
}
