package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.socket.jdwpforwarder.JdwpPortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Enables a debugger to connect to a device running from an IDE.
 * A TCP endpoint is created and forwarded to the device's JDWP port.
 */
public final class DebugHandler {

    /**
     * Address at which this <code>DebugHandler</code> should listen to for connections from
     * the debugger.
     */
    private static final String ADDRESS = "address";
    /**
     * Option to indicate whether this <code>DebugHandler</code> should act as a server or
     * client in the interaction with the attaching debugger.
     */
    private static final String SERVER = "server";
    /**
     * Suspend option.
     */
    private static final String SUSPEND = "suspend";
    /**
     * The transport mechanism for the debugger  (currently only "dt_socket" supported).
     */
    private static final String TRANSPORT = "transport";
    /**
     * Default server mode setting (the <code>DebugHandler</code> functions as server by
     * default).
     */
    private static final String DEFAULT_SERVER = "y";
    /**
     * Default suspend setting.
     */
    private static final String DEFAULT_SUSPEND = "y";
    /**
     * Default transport mechanism.
     */
    private static final String DEFAULT_TRANSPORT = "dt_socket";
    /**
     * Debug log4j Logger for this class
     */
    private static final Logger logger = Logger.getLogger(DebugHandler.class);

    /**
     * Port side of the <code>PortForwarder</code> in between debugger and JME process.
     */
    private int port = -1;

    /**
     * Port forwarder managing the redirect of the information between
     * debugger and JME process.
     */
    private PortForwarder portForwarder;

    /**
     * When a JDWP debugger attaches, the JDWP protocol needs to know whether the applications
     * should be suspended upon attachement.
     */
    private boolean suspend;

    /**
     * Indicates whether the <code>DebugHandler</code> should setup a debugging server or
     * client upon a debugging attach.
     */
    private boolean server;


    private DeviceControllerManager deviceControllerManager;

    /**
     * Creates a new instance of DebugHandler
     *
     * @param deviceControllerManager DeviceControllerManager
     */
    public DebugHandler(DeviceControllerManager deviceControllerManager) {
        logger.trace("DebugHandler() -->");

        this.deviceControllerManager = deviceControllerManager;

        logger.trace("<-- DebugHandler()");
    }

    /**
     * Initializes this DebugHandler
     * Creates the PortForwarder with the approriate socket.
     *
     * @param debugParams JDWP debugging parameters as provided by the "-xrunjdwp" option
     * @param deviceName  device name for device discovery
     * @param deviceOptions DeviceController options
     * @throws java.lang.IllegalArgumentException when the parameter string has an invalid format
     * @return status
     */
    boolean attachDebugger(String debugParams, String deviceName, String[] deviceOptions) {
        if (logger.isTraceEnabled()) {
            logger.trace("attachDebugger(debugParams = " + debugParams + ", deviceName = "
                + deviceName + ") -->");
        }

        // Arrays.binarySearch below only works on a sorted array, so these names must stay in
        // alphabetical order; an entry added out of order can be rejected even though it is
        // listed.
        final String[] validOptions = {ADDRESS, SERVER, SUSPEND, TRANSPORT};

        // Only the length of the prefix is used, and its text is never checked, so the caller must
        // pass a string that starts with the 10-character JDWP prefix. A shorter string throws
        // StringIndexOutOfBoundsException.
        debugParams = debugParams.substring("-Xrunjdwp:".length());

        //Break the argument down into option:value pairs
        StringTokenizer tokenizer = new StringTokenizer(debugParams, ",");
        Properties properties = new Properties();

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            logger.debug("Parsing: " + token);
            int index = token.indexOf("=");
            // Rejects a token with no '=' and also one that starts with '=', which would give an
            // empty option name. A value may be empty, so "address=" is accepted here.
            if (index <= 0) {
                String message = "\"" + token + "\" is not" + " a valid option for -Xrunjdwp";
                logger.error(message);
                throw new IllegalArgumentException(message);
            }
            String option = token.substring(0, index);
            String value = token.substring(index + 1);
            // Option names are matched case-sensitively. If an option is repeated, the later value
            // replaces the earlier one.
            if (Arrays.binarySearch(validOptions, option) >= 0) {
                properties.put(option, value);
            } else {
                String message = "\"" + token + "\" is not" + " a valid option for -Xrunjdwp";
                logger.error(message);
                throw new IllegalArgumentException(message);
            }

        }
        //Validate this set of options is OK.
        //This will throw an exception if not
        validateJdwpParameters(properties);

        ServerSocket newSocket = null;

        //Creates the PortForwarder with the approriate socket.
        try {
            // The local socket is opened before the device controller is looked up, so a port that
            // is busy or invalid fails before any device is touched. The constructor rejects ports
            // outside 0..65535 with IllegalArgumentException, which the outer catch turns into
            // false.
            newSocket = new ServerSocket(port);
            DeviceController controller = deviceControllerManager.getOrCreateDeviceController(deviceName, deviceOptions);
            portForwarder = new JdwpPortForwarder(newSocket,
                                                  controller.getDeviceHostAddress(),
                                                  controller.getJdwpPortNumber());
            try {
                portForwarder.start();
            } catch (IOException e) {
                System.err.println("Cannot start PortForwarder: " + e.getMessage());
                System.err.println("Debugger could be already attached.");
                logger.error("Cannot start PortForwarder", e);
                return false;
            }
        } catch (Exception e) {
            // Frees the listening port when controller lookup or forwarder creation fails after
            // the socket was opened, so a later attach can bind it again.
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException ioe) {
                    //exception is ignored
                }
            }

            System.err.println("Cannot create PortForwarder with necessary parameters: "
                + e.getMessage());
            logger.error("Cannot create PortForwarder with necessary parameters", e);
            return false;
        }

        logger.trace("<-- attachDebugger()");
        return true;

    }

    /**
     * Removes the PortForwarder and thus implicitly detaches the debugger.
     */
    void detachDebugger() {
        // Does nothing if no attach has succeeded. The forwarder reference is kept after stop.
        if (portForwarder != null) {
            portForwarder.stop();
        }
    }

    /**
     * Validates the JDWP command-line parameters.
     * (e.g. "-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8899")
     *
     * @param properties parameters and their values (address, server, suspend, transport)
     * @throws java.lang.IllegalArgumentException if one of the parameters could not be validated
     */
    void validateJdwpParameters(final Properties properties) {
        if (logger.isTraceEnabled()) {
            logger.trace("validateJdwpParameters(properties = " + properties.toString()
                + ") -->");
        }

        // Transport, server and suspend all default to the JDWP-style values; address has no
        // default and is mandatory.
        String transport = properties.getProperty(TRANSPORT, DEFAULT_TRANSPORT);
        String address = properties.getProperty(ADDRESS);
        String server = properties.getProperty(SERVER, DEFAULT_SERVER);
        String suspend = properties.getProperty(SUSPEND, DEFAULT_SUSPEND);

        //check if the transport is OK, only dt_socket is supported.
        if (!(transport.equals("dt_socket"))) {
            String message = "The debugging transport \"" + transport + "\" is not supported.\n"
                + "Use dt_socket instead.";
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
        //validate the 'server' option
        try {
            // The server and suspend fields are assigned as validation proceeds, so a failure on a
            // later option leaves the values already parsed in place.
            this.server = yesOrNo(server);
        } catch (IllegalArgumentException iae) {
            String message = "Debugging parameter 'server=" + server + "' not recognized";
            logger.error(message);
            throw new IllegalArgumentException(message);
        }

        //validate the 'suspend' option
        try {
            this.suspend = yesOrNo(suspend);
        } catch (IllegalArgumentException iae) {
            String message = "Debugging parameter 'suspend=" + suspend + "' not recognized";
            logger.error(message);
            throw new IllegalArgumentException(message);
        }

        //extract and check the hostname if specified
        if (address == null) {
            String message = "Debugging address not specified";
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
        // The address is either "port" or "host:port", split at the first colon. For example,
        // "localhost:8899" gives host "localhost" and port "8899", while "8899" gives port "8899".
        int index = address.indexOf(":");
        String portStr = address;
        if (index != -1) {
            String hostName = address.substring(0, index);
            portStr = address.substring(index + 1);
            //make sure PortForwarder only works locally in server mode
            if (this.server) {
                try {
                    if (!isLocalHost(hostName)) {
                        String message = "You can only specify the local host for debugging "
                            + "in server mode";
                        logger.error(message);
                        throw new IllegalArgumentException(message);
                    }
                } catch (UnknownHostException e) {
                    System.err.println("Cannot resolve host name: ");
                    logger.error(e);
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }

        //check if the port number is valid
        try {
            // parseInt accepts a leading sign, and nothing here bounds the value; the ServerSocket
            // constructor is where out-of-range ports are rejected.
            this.port = Integer.parseInt(portStr);
        } catch (NumberFormatException nfe) {
            String message = "Debugging port value " + portStr + " is out of range. It "
                + "should be an integer between 1024 and 65535.";
            logger.error(message);
            throw new IllegalArgumentException(message);
        } catch (IllegalArgumentException iae) {
            logger.error(iae);
            throw new IllegalArgumentException(iae.getMessage());
        }

        logger.trace("<-- validateJdwpParameters()");
    }

    /**
     * Accessor for the suspend setting for JDWP debugging parameters.
     *
     * @return <code>true</code> if suspend is 'y' or 'Y' (the default)
     */
    boolean isSuspend() {
        // Holds false until validateJdwpParameters has run. After that it is true unless suspend
        // was given as 'n' or 'N'.
        return suspend;
    }

    /**
     * Converts suspend and server options into an appropriate boolean value
     * @param s the String with either a 'y', 'n', 'Y' or 'N'
     * @return the corresponding boolean value
     * @throws java.lang.IllegalArgumentException if s was not any of the above
     */
    private boolean yesOrNo(String s) {
        if (logger.isTraceEnabled()) {
            logger.trace("yesOrNo(s = " + s + ") -->");
        }

        // Only the single letters y and n are accepted, in either case; "yes" or "true" throw.
        // Callers pass defaults, so s is not null here.
        if (s.equalsIgnoreCase("y")) {
            logger.trace("<-- yesOrNo() = true");
            return true;
        } else if (s.equalsIgnoreCase("n")) {
            logger.trace("<-- yesOrNo() = false");
            return false;
        } else {
            String message = "'" + s + "' is not a valid option ";
            logger.trace("<-- yesOrNo() = " + message);
            throw new IllegalArgumentException(message);
        }

    }

    /**
     * Returns true if the given hostname denotes the local machine.
     */
    private boolean isLocalHost(String hostname) throws UnknownHostException {
        if (logger.isTraceEnabled()) {
            logger.trace("isLocalHost(hostname = " + hostname + ") -->");
        }

        // This may trigger a DNS lookup. An unresolvable name surfaces as UnknownHostException to
        // the caller.
        InetAddress otherAddress = InetAddress.getByName(hostname);
        if (otherAddress.isLoopbackAddress()) {
            logger.trace("<-- isLocalHost()");
            return true;
        }

        InetAddress[] localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

        logger.trace("<-- isLocalHost()");
        // InetAddress equality compares IP addresses, so the check succeeds for any name that
        // resolves to one of the addresses of this machine's own host name.
        return Arrays.asList(localAddresses).contains(otherAddress);
    }

}
