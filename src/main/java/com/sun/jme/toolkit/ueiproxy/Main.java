package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;
import com.sun.jme.toolkit.util.io.FileUtils;
import com.sun.jme.toolkit.util.propstrparser.PropStringParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * The main entry point for starting the UEIProxy. It processes the command line
 * arguments and runs the requested commands using the registered handlers.
 */
public class Main implements TaskListener {
    private static final Logger logger = Logger.getLogger(Main.class);

    // Category names
    private static final String CONFIGURATION = "Configuration";
    private static final String PROFILE = "Profile";
    private static final String OPTIONAL = "Optional";

    private List<String> arguments;

    /** Exit code. */
    private AtomicInteger returnCode;

    /** Full name of the application. */
    private String fullName;

    /** Device Manager connector. It is used to get information from Device Manager. */
    private DeviceManagerConnector deviceManagerConnector;

    /** Default device name. */
    private String defaultDeviceName;

    /** Helper class to interact with devices. */
    private DeviceControllerManager deviceControllerManager;

    /** Helper class to interact with CDC Application Manager. */
    private CdcAppManagerHelper cdcAppManagerHelper;

    /** List of command handlers. */
    private List<CommandHandler> handlers = new ArrayList<CommandHandler>();

    /** UEI commands handled by default. */
    private List<String> defaultCommands = new ArrayList<String>();

    private TaskManager taskManager;

    private CountDownLatch shutdownLatch;

    /** Debug mode handler. */
    private DebugHandler debugHandler;

    /**
     * Default main class constructor.
     */
    public Main() {
        logger.trace("Main() -->");
        logger.trace("<-- Main()");
    }

    /**
     * Sets return code.
     * 
     * @param returnCode The atomicInteger for return code.
     */
    public void setReturnCode(AtomicInteger returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * Sets arguments.
     * 
     * @param arguments The arguments for emulator.
     */
    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    /**
     * Sets list of commands helped by default.
     * 
     * @param uei The commands.
     */
    public void setDefaultUEICommands(String[] uei) {
        // Each call appends to the existing list; earlier commands are kept.
        for (String i : uei) {
            defaultCommands.add(i);
        }
    }

    /**
     * Sets full name of the emulator.
     * 
     * @param name The emulator name.
     */
    public void setFullName(String name) {
        fullName = name;
    }

    /**
     * Sets device manager connector.
     * 
     * @param deviceManagerConnector The device manager connector.
     */
    public void setDeviceManagerConnector(DeviceManagerConnector deviceManagerConnector) {
        this.deviceManagerConnector = deviceManagerConnector;
    }

    /**
     * Adds command handle.
     * 
     * @param o The command handler.
     */
    public void addHandler(Object o) {
        // A handler that is not a CommandHandler fails here with ClassCastException at
        // registration time.
        handlers.add((CommandHandler) o);
    }

    /**
     * Sets default device name.
     * 
     * @param pDeviceId The default device name.
     */
    public void setDefaultDevice(String pDeviceId) {
        defaultDeviceName = pDeviceId;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    public void setDeviceControllerManager(DeviceControllerManager deviceControllerManager) {
        this.deviceControllerManager = deviceControllerManager;
    }

    public void setCdcAppManagerHelper(CdcAppManagerHelper cdcAppManagerHelper) {
        this.cdcAppManagerHelper = cdcAppManagerHelper;
    }

    /**
     * This is the main UEIProxy method. Call this method to start UEI proxy
     * execution.
     */
    public void start() throws Exception {
        String[] cmdlist = new String[arguments.size()];
        arguments.toArray(cmdlist);

        // When prepareArguments throws IllegalStateException, the code set by the caller is kept.
        try {
            int r = prepareArguments(cmdlist);
            returnCode.set(r);
        } catch (IllegalStateException ise) {
            // The return code is left unchanged.
        }

        // The listener is registered before the active-task count is read. If no task is running,
        // the latch is released here; otherwise the finished callback does it. Both places lock on
        // this, so the count check and the release cannot interleave.
        synchronized (this) {
            taskManager.addTaskListener(this);
            if (taskManager.getActiveTaskCount() == 0) {
                taskManager.removeTaskListener(this);
                shutdownLatch.countDown();
                logger.debug("Exiting with status " + returnCode.get());
            }
        }
    }

    public void stop() {
        // detach the debugger if one is attached
        if (debugHandler != null) {
            debugHandler.detachDebugger();
        }
    }

    /**
     * This method returns list of commands supported by UEIProxy by default.
     * Optional command handlers are not taken into account.
     * 
     * @return The list of supported commands.
     */
    List getSupportedCommands() {
        // This returns the live list, not a copy.
        return defaultCommands;
    }

    /**
     * Scans through the command line arguments and calls the appropriate
     * handlers.
     * 
     * @param args command line arguments passed to the emulator
     * @return exit code
     */
    private int prepareArguments(String[] args) {
        int res = 0;
        // Running with no arguments prints usage and exits with 0.
        if (args.length == 0) {
            printEmulatorSyntax(null);
            return res;
        }
        List appOptions = new ArrayList();
        List appArgs = new ArrayList();
        String commandName = null;
        String deviceName = null;
        String domainName = null;
        String mainCommand = null; // Command to run Main application
        String jdwpOptions = null; // The content of the -Xrunjdwp option
        boolean debugMode = false;
        DebugMode debugType = DebugMode.NO_DEBUG;
        CommandHandler handler = null;
        List connectArgs = new ArrayList();

        int argLength = args.length;
        // The first matching check wins, so order matters. -version and -help return immediately:
        // options before them have been applied and later ones are ignored. For example, -help
        // shows device-specific arguments only when -Xdevice comes earlier.
        for (int i = 0; i < argLength; i++) {
            if (args[i] == null) {
                continue;
            }
            logger.debug("Processing argument " + args[i]);
            if (args[i].startsWith("-Xmain:")) {
                mainCommand = args[i];
                continue;
            }
            if (args[i].startsWith("-Xdevice:")) {
                deviceName = args[i].substring("-Xdevice:".length());
                continue;
            }
            if (args[i].equals("-version")) { // exit if need version info
                printVersion();
                return res;
            }
            if (args[i].startsWith("-Xdomain:")) {
                domainName = args[i].substring("-Xdomain:".length());
                continue;
            }
            if (args[i].equals("-help")) {
                printEmulatorSyntax(deviceName);
                return res;
            }
            if (args[i].equals("-Xdebug")) {
                debugMode = true;
                continue;
            }
            if (args[i].startsWith("-Xrunjdwp:")) {
                jdwpOptions = args[i];
                continue;
            }
            if (args[i].startsWith("-XconnectArgs:")) {
                // Everything after the first ':' is parsed as key=value pairs.
                // "-XconnectArgs:a=1,b=2" adds "-a", "1", "-b", "2".
                int firstColon = args[i].indexOf(':');
                addToArgs(connectArgs, args[i].substring(firstColon + 1));
                continue;
            }
            // System properties go to the device connection, not to the application options.
            if (args[i].startsWith("-D")) {
                connectArgs.add(args[i]);
                continue;
            }

            // The value argument is consumed through i++. A -classpath or -cp given as the last
            // argument has no value and falls through to the checks below.
            if ((i + 1 < argLength)
                    && (args[i].equals("-classpath") || args[i].equals("-cp"))) {
                connectArgs.add("-classpath");
                connectArgs.add(FileUtils.normalizeFileListString(args[i + 1]));
                i++;
                continue;
            }
            // Handlers are asked in registration order.
            if ((handler = findCommandHandler(args[i])) != null) {
                commandName = args[i];
                continue;
            }
            // Unrecognized arguments become application arguments after -Xmain and JVM options
            // before it.
            if (mainCommand != null) {
                appArgs.add(args[i]);
                continue;
            }
            // add unrecognized options to the jvm arg list to be processed
            // by the JVM in the handler
            appOptions.add(args[i]);
        }

        // The application manager of a CDC device loads the main class from the class path of
        // the application's options.
        int classpath = connectArgs.indexOf("-classpath");
        if (mainCommand != null && classpath != -1) {
            appOptions.addAll(connectArgs.subList(classpath, classpath + 2));
        }

        // Convert connect args from List to String[]
        String[] connectArgsArray = new String[connectArgs.size()];
        connectArgsArray = (String[]) connectArgs.toArray(connectArgsArray);

        // Set default device name if necessary and possible
        if ((deviceName == null)
                && ((handler != null) ? handler.requiresDeviceName() : (mainCommand != null))) {
            // A default device is chosen only when the handler needs one, or, when there is no
            // handler, when -Xmain was given.
            try {
                // -1 means the configured default is not registered, so the connector's own
                // default is used instead.
                if (deviceManagerConnector.getDeviceId(defaultDeviceName) != -1) {
                    deviceName = defaultDeviceName;
                } else {
                    deviceName = deviceManagerConnector.getDefaultDeviceName();
                }
                System.out.println("Device name is not set. Using -Xdevice:" + deviceName + " option.");
                System.out.println("Hint: Use -Xquery argument to see all " + "supported devices.\n");
            } catch (UeiProxyException e) {
                System.err.println(e.getFormattedMessage());
                logger.error("Can't get default device ID!", e);
                return 1;
            }
        }

        // Check command and device compatibility
        if ((deviceName != null) && ((commandName != null) || (mainCommand != null))) {
            // This only rejects a command that appears in the default command list but not in the
            // device's arguments. Such a rejection still exits with 0; commands outside the
            // default list are passed through.
            try {
                int deviceId = deviceManagerConnector.getRegisteredDeviceId(deviceName);
                String[] c = deviceManagerConnector.getDeviceProperties(deviceId).getArguments();
                if (!UEIPropertiesHelper.isCommandSupported(commandName != null ? commandName
                        : mainCommand, c)
                        && UEIPropertiesHelper.isCommandSupported(
                                commandName != null ? commandName : mainCommand,
                                (String[]) defaultCommands.toArray(new String[defaultCommands.size()]))) {
                    // Emulator supports this command but the device does not
                    System.out.println("Device " + deviceName + " does not support " + "\""
                            + (commandName != null ? commandName : mainCommand)
                            + "\" command");
                    logger.trace("<-- prepareArguments(String[])");
                    return res;
                }
            } catch (UeiProxyException uipe) {
                System.err.println(uipe.getFormattedMessage());
                logger.error("Cannot obtain device properties", uipe);
                return 1;
            }
        }

        // Turn on debugging if debug or JDWP has been passed
        if (debugMode || (jdwpOptions != null)) {
            // Autotest runs are incompatible with a debugger session, and the run is refused with
            // exit code 1.
            if ((commandName != null) && commandName.startsWith("-Xautotest")) {
                System.err.println("-Xautotest cannot be used at the same time"
                        + " as -Xdebug or -Xrunjdwp");
                printEmulatorSyntax(deviceName);
                return 1;
            }

            // "-Xrunjdwp arguments must start with '-Xrunjdwp:'
            if (jdwpOptions == null) {
                // -Xdebug alone is not enough, because the port comes from -Xrunjdwp. -Xrunjdwp
                // alone does turn debugging on.
                System.err.println("Missing -Xrunjdwp argument necesary for debugger");
                printEmulatorSyntax(deviceName);
                return 1;
            }

            // The handler is kept in a field so that stop() can shut the forwarder down. An
            // IllegalArgumentException from option validation is not caught here and leaves
            // prepareArguments and start().
            debugHandler = new DebugHandler(deviceControllerManager);
            // start listening on the JDWP TCP port which will forward
            // connections to the device
            debugHandler.attachDebugger(jdwpOptions, deviceName, connectArgsArray);
            // This must be decided before the -Xmain branch, which reads debugType to add
            // -Xsuspend.
            debugType = debugHandler.isSuspend() ? DebugMode.DEBUG_SUSPEND
                    : DebugMode.DEBUG_NO_SUSPEND;
        }

        // Process CDC Application manager commands
        if (mainCommand != null) {
            try {
                // Only the class name after "-Xmain:" is passed on.
                mainCommand = mainCommand.substring("-Xmain:".length());

                // startCdcApplication() requires CDC Application
                // Manager API. Thus start device and connect to
                // the device here.
                DeviceController controller =
                        deviceControllerManager.getOrCreateDeviceController(deviceName,
                                connectArgsArray);
                // The device has to be started and connected before its CdcAppManager object can
                // be fetched.
                CdcAppManager deviceCdcAppManager =
                        (CdcAppManager) controller.getObjectFromDevice(CdcAppManager.class,
                                "CdcAppManager");

                // Add "-Xsuspend" option to start application in suspended state
                if (debugType == DebugMode.DEBUG_SUSPEND) {
                    appOptions.add("-Xsuspend");
                }

                cdcAppManagerHelper.startCdcApplication(controller, deviceCdcAppManager,
                        mainCommand, appArgs.size() > 0 ? (String[]) appArgs
                                .toArray(new String[appArgs.size()]) : new String[0],
                        appOptions.size() > 0 ? (String[]) appOptions
                                .toArray(new String[appOptions.size()]) : new String[0]);
            } catch (UeiProxyException uipe) {
                System.err.println(uipe.getFormattedMessage());
                logger.error("Failed to process command \"" + mainCommand + "\"!", uipe);
                return 1;
            }

        } else { // Process command
            // This is reached when neither -Xmain nor any handled command was given.
            if (handler == null) {
                // neither classname nor jar nor UEI-command found
                printEmulatorSyntax(deviceName);
                return 1;
            }

            try {
                logger.trace("Going to process command \"" + commandName + "\"" + " on device \""
                        + deviceName + "\"...");
                // process the UEI command
                RunOptions runOptions = new RunOptions();
                runOptions.setDebug(debugType != DebugMode.NO_DEBUG);
                runOptions.setSuspend(debugType == DebugMode.DEBUG_SUSPEND);
                handler.processCommand(deviceName, connectArgsArray, domainName, runOptions);
                logger.trace("Command \"" + commandName + "\" processed" + " successfully.");
            } catch (IllegalArgumentException iae) {
                System.out.println(String.format("Cannot process \"%s\"" + " command.",
                        commandName));
                System.out.println(iae.getMessage());
                logger.error("Failed to process command \"" + commandName + "\"!", iae);
                printEmulatorSyntax(deviceName);
                return 1;
            } catch (UeiProxyException uipe) {
                System.err.println(uipe.getFormattedMessage());
                logger.error("Failed to process command \"" + commandName + "\"!", uipe);
                return 1;
            }
        }
        return res;
    }

    /**
     * Prints version information.
     */
    private void printVersion() {
        logger.trace("printVersion() -->");
        System.out.println(fullName);
        printManifestInfo(PROFILE);
        printManifestInfo(CONFIGURATION);
        printManifestInfo(OPTIONAL);
        logger.trace("<-- printVersion()");
    }

    /**
     * Scans the manifests of all API files and prints information from them
     * in form:
     * 
     * <pre>
     * &lt;code&gt;&lt;section&gt;: &lt;manifest1&gt; (&lt;manifest2&gt; ...)&lt;/code&gt; 
     * 
     * e.g. &lt;code&gt;Configuration: CDC-1.0 CDC-1.1&lt;/code&gt;
     * </pre>
     * 
     * @param apiType value of the API-Type manifest attribute to print
     */
    private static void printManifestInfo(String apiType) {
        logger.trace("printManifestInfo() -->");
        File[] apiFiles = FileUtils.getAPIFiles();
        List apis = new ArrayList();
        for (int i = 0; i < apiFiles.length; i++) {
            try {
                // Jars that cannot be read are logged and skipped, so the version output lists the
                // remaining APIs.
                JarFile jf = new JarFile(apiFiles[i]);
                Manifest manifest;
                try {
                    manifest = jf.getManifest();
                } finally {
                    jf.close();
                }
                if (manifest == null) {
                    continue;
                }
                Attributes attributes = manifest.getMainAttributes();
                String api = attributes.getValue("API");
                String apiTypeValue = attributes.getValue("API-Type");
                String specVersion = attributes.getValue("API-Specification-Version");

                // Only jars with an "API" attribute and the requested "API-Type" are listed. API
                // "CDC" with specification version "1.1" is listed as "CDC-1.1".
                if ((api != null) && apiType.equals(apiTypeValue)) {
                    if (specVersion == null) {
                        apis.add(api);
                    } else {
                        apis.add(api + "-" + specVersion);
                    }
                }
            } catch (IOException ioe) {
                // ignore I/O exceptions
                logger.warn("IOException", ioe);
            }
        }

        // sort API list
        Collections.sort(apis);

        // print line to standard output
        System.out.println(apiType + ": " + UEIPropertiesHelper.list2String(apis));
        logger.trace("<-- printManifestInfo()");
    }

    /**
     * This method prints 'usage' of the emulator. If device name is
     * specified, prints supported by device arguments.
     * 
     * @param deviceId String representing unique device identifier.
     */
    private void printEmulatorSyntax(String deviceId) {
        StringBuffer buff = new StringBuffer();
        buff.append("Syntax:\n");
        buff.append("\n");
        buff.append("emulator [arguments]\n");
        buff.append("\n");
        buff.append("In order to get commands supported by given " + "device run:\n");
        buff.append("emulator.exe -Xdevice:<device name> " + "-Xquery\n\n");
        buff.append("Generic list of arguments is:\n");
        buff.append("\n");
        buff.append("-version           " + "Display version information about the emulator\n");
        buff.append("-help              Display list of valid " + "arguments\n");
        buff.append("-classpath, -cp    The class path for the VM\n");
        buff.append("-D<name>=<value>   Set a system property\n");
        buff.append("-Xdebug            Use a remote debugger\n");
        buff.append("-Xrunjdwp:[transport=<transport>,"
                + "address=<address>,server=<y/n>\n");
        buff.append("           suspend=<y/n>]\n");
        buff.append("                   Debugging options\n");
        buff.append("-Xdevice:<device>  Select a device skin " + "for the emulator\n");
        buff.append("-Xdomain:<domain_name>\n");
        buff.append("                   Set the MIDlet suite's "
                + "security domain\n");
        System.out.println(buff.toString());

        // Print device-specific arguments if a device was specified
        if (deviceId != null) {
            try {
                int deviceIdd = deviceManagerConnector.getRegisteredDeviceId(deviceId);
                String[] c = deviceManagerConnector.getDeviceProperties(deviceIdd).getArguments();

                for (CommandHandler ch : handlers) {
                    for (String str : c) {
                        // The first character of the handler's command is dropped before comparing
                        // it with the device's argument names.
                        if (ch.getCommand().substring(1).equals(str)) {
                            System.out.println(ch.getCommandDescription());
                        }
                    }
                }
            } catch (UeiProxyException uipe) {
                System.err.println(uipe.getFormattedMessage());
                logger.error("Failed to get properties for device \"" + deviceId + "\"!", uipe);
            }
        } else { // Otherwise print all commands
            printCommandDescriptions();
        }
    }

    /**
     * Prints descriptions of all commands on stdout.
     */
    private void printCommandDescriptions() {
        for (CommandHandler handler : handlers) {
            System.out.println(handler.getCommandDescription());
        }
    }

    /**
     * Finds registered handler for the specified command. Uses
     * addSupportedCommand defined in {@link CommandHandler} interface to
     * determine whether specified command is supported by the handler.
     * 
     * @param command command to process
     * @return found handler or <code>null</code>.
     */
    private CommandHandler findCommandHandler(String command) {
        for (CommandHandler handler : handlers) {
            // The first handler that returns true takes the command, so handlers registered
            // earlier take precedence.
            if (handler.addSupportedCommand(command)) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Add contents of the option string 'option' to the given argument list.
     * 
     * @param list List containing argument list to process.
     * @param options Options in form:<CODE>key1=value1,key2=value2</CODE>
     */
    private static void addToArgs(List<String> list, String options) {
        // Each key becomes "-key" followed by its value as a separate entry. The raw List cast
        // lets the value be added as an Object.
        Iterator i = PropStringParser.createInstance(options).iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            list.add("-" + (String) me.getKey());
            ((List) list).add(me.getValue());
        }
    }

    /**
     * This is called for every finished task, but the latch is released only when no active task
     * remains.
     */
    public synchronized void finished(Task task) {
        if (taskManager.getActiveTaskCount() == 0) {
            shutdownLatch.countDown();
            logger.debug("Exiting with status " + returnCode.get());
        }
    }
}
