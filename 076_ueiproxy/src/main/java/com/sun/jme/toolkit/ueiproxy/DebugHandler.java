package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.socket.jdwpforwarder.JdwpPortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class manages the -Xdebug and -Xrunjdwp JVM command line arguments to
 * the emulator when running on Java. The JDWP support is implemented by
 * starting a port forwarder to connect the JVM port to the port on which the
 * emulator is listening for connections.
 * <p>
 * 
 * Note: Although the JDWP argument are processed, the transport and server
 * properties are only validated; the port forwarder always uses TCP.
 */
public final class DebugHandler {
    private static final Logger logger = Logger.getLogger(DebugHandler.class);

    /**
     * The port forwarder is used internally to map the TCP port specified in
     * the -Xrunjdwp of the java emulator to the JDWP port of the device.
     */
    private PortForwarder pf = null;

    /**
     * The TCP port to which the port forwarder will listen for connections.
     */
    private int port = -1;

    /**
     * Server specified in the -Xrunjdwp command line argument of Java VM.
     */
    private boolean server = false;

    /**
     * Set to <code>true</code> if the emulator should suspend execution after
     * starting a MIDlet.
     */
    private boolean suspend = false;

    /** list of valid options to -Xrunjdwp argument */
    private static final String ADDRESS = "address";
    private static final String SERVER = "server";
    private static final String SUSPEND = "suspend";
    private static final String TRANSPORT = "transport";

    private DeviceControllerManager deviceControllerManager;

    /**
     * Creates the DebugHandler instance.
     */
    public DebugHandler(final DeviceControllerManager deviceControllerManager) {
        logger.trace("DebugHandler() -->");
        this.deviceControllerManager = deviceControllerManager;
        logger.trace("<-- DebugHandler()");
    }

    /**
     * Attaches a remote debugger to the device on the port specified in
     * -Xrunjdwp:address argument of the JDWP command line.
     * 
     * @param debugParams JDWP agent parameters
     * @param deviceName name of the device with a debugged application
     * @param connectArgs controller connect argumens
     */
    void attachDebugger(final String debugParams, final String deviceName,
            final String[] connectArgs) {
        if(logger.isTraceEnabled())
            logger.trace("attachDebugger(debugParams = " + debugParams
                    + ", deviceName = " + deviceName + ") -->");
        // Arrays.binarySearch needs this array sorted, and the four names are in alphabetical
        // order. A new option must be placed in order, or valid options will be rejected.
        final String[] validOptions = new String[] {ADDRESS, SERVER, SUSPEND,
                TRANSPORT};
        // length of string "-Xrunjdwp:"
        String optionString = debugParams.substring("-Xrunjdwp:".length());

        // -Xrunjdwp:[transport=<trans>,address=<addr>,server=<y/n>,suspend=<sus>]
        final StringTokenizer t = new StringTokenizer(optionString, ",");

        // When an option repeats, Properties.put keeps the last value, so "server=y,server=n"
        // yields "n".
        final Properties jdwpProperties = new Properties();
        String token, param, value;
        int equalsIndex;
        // StringTokenizer skips empty tokens, so ",," is ignored. An empty option list gives no
        // properties and fails later on the missing address.
        while (t.hasMoreTokens()) {
            token = t.nextToken();
            logger.debug("Parsing: " + token);
            // A result greater than 0 rejects both a token with no '=' and one starting with '='
            // such as "=8000". An empty value such as "address=" is accepted here and fails later
            // when the port is parsed.
            if ((equalsIndex = token.indexOf("=")) > 0) {
                param = token.substring(0, equalsIndex);
                value = token.substring(equalsIndex + 1);
                if (Arrays.binarySearch(validOptions, param) >= 0) {
                    jdwpProperties.put(param, value);
                } else {
                    final String msg = "\"" + token + "\" is not"
                            + " a valid option for -Xrunjdwp";
                    logger.error(msg);
                    throw new IllegalArgumentException(msg);
                }
            } else {
                final String msg = "\"" + token + "\" is not"
                        + " a valid option for -Xrunjdwp";
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }
        // Validation sets port, server and suspend, and must run before the forwarder is built
        // from port. Its IllegalArgumentException is outside the try below, so it reaches the
        // caller.
        validateJdwpParameters(jdwpProperties);
        try {
            // Failures from here on are only reported, never rethrown. The caller continues even
            // when no forwarder was started.
            final DeviceController controller =
                    deviceControllerManager.getOrCreateDeviceController(
                            deviceName, connectArgs);
            // Connections accepted on the -Xrunjdwp port of this host are forwarded to the
            // device's JDWP port.
            pf = new JdwpPortForwarder(port, InetAddress.getLocalHost(),
                    controller.getJdwpPortNumber());
          try {
            pf.start();
          } catch (IOException e) {
            System.err.println("Cannot start PortForwarder: " + e.getMessage());
            logger.error("Cannot start PortForwarder", e);
          }
        } catch (Exception e) {
          System.err.println("Cannot create PortForwarder" +
              " with necessary parameters: " + e.getMessage());
          logger.error("Cannot create PortForwarder" +
              " with necessary parameters", e);
        }
        logger.trace("<-- attachDebugger()");
    }

    /**
     * Detaches the debugger from the port forwarder.
     */
    void detachDebugger() {
        // pf stays null if attachDebugger was never called or failed before the forwarder was
        // built.
        if (pf != null) {
            pf.stop();
        }
    }

    /**
     * Validates the JDWP parameters processed from the command line It sets
     * internal parameters specifying underlying communication method and TCP
     * port.
     * 
     * @param jdwpProperties properties passed in the -Xrunjdwp parameter
     */
    void validateJdwpParameters(final Properties jdwpProperties) {
        if(logger.isTraceEnabled())
            logger.trace("validateJdwpParameters(properties = "
                    + jdwpProperties.toString() + ") -->");
        final String transport = jdwpProperties.getProperty(TRANSPORT);
        final String address = jdwpProperties.getProperty(ADDRESS);
        final String serverStr = jdwpProperties.getProperty(SERVER);
        final String suspendStr = jdwpProperties.getProperty(SUSPEND);

        if (transport == null) {
            System.err
                    .println("No debugging transport specified, using dt_socket");
        } else {
            if (!transport.equals("dt_socket")) {
                final String msg = "The debugging transport \"" + transport
                        + "\"is not supported.\n" + "Use dt_socket instead.";
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }

        // yesOrNo dereferences its argument, so a missing "server" option shows up as a
        // NullPointerException and selects the default, server mode.
        try {
            server = yesOrNo(serverStr);
        } catch (NullPointerException npe) {
            System.err.println("Debugging mode not specified;"
                    + " running the emulator in server mode");
            server = true;
        } catch (IllegalArgumentException iae) {
            final String msg =
                    "Debugging parameter 'server=" + serverStr + "' not recognized";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // A missing "suspend" option reaches this handler through the same NullPointerException
        // and means no suspend.
        try {
            suspend = yesOrNo(suspendStr);
        } catch (NullPointerException npe) {
            suspend = false;
        } catch (IllegalArgumentException iae) {
            final String msg =
                    "Debugging parameter 'suspend=" + suspendStr + "' not recognized";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        if (address == null) {
            final String msg = "Debugging address not specified";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // The split is at the first ':'. "localhost:8000" gives host "localhost" and port "8000",
        // while "8000" alone is used whole as the port.
        int separator = address.indexOf(":");
        String portString;
        if (separator != -1) {
            String host = address.substring(0, separator);
            portString = address.substring(separator + 1);
            if (server) {
                // in server mode host name must be local host
                try {
                    if (!isLocalHost(host)) {
                        final String msg = "You can only specify the local host"
                                + " for debugging in server mode";
                        logger.error(msg);
                        throw new IllegalArgumentException(msg);
                    }
                } catch (UnknownHostException uhe) {
                    System.err.println("Cannot resolve host name: ");
                    logger.error(uhe);
                    // to notify emulator that error occurred
                    throw new IllegalArgumentException(uhe.getMessage());
                }
            }
        } else {
            portString = address;
        }
        // parse port string to determine port number
        try {
            // NumberFormatException extends IllegalArgumentException, so its handler must stay
            // first or the compiler rejects the unreachable clause.
            port = Integer.parseInt(portString);
        } catch (NumberFormatException nfe) {
            final String msg = "Debugging port value " + portString
                    + " is out of range. It should be an integer "
                    + "between 1024 and 65535.";
            logger.error(msg);// print to log file
            throw new IllegalArgumentException(msg);
        } catch (IllegalArgumentException iae) {
            logger.error(iae);
            // to notify emulator that error occurred
            throw new IllegalArgumentException(iae.getMessage());
        }
        logger.trace("<-- validateJdwpParameters()");
    }

    /**
     * Returns value of the <code>suspend</code> flag which specifies whether
     * emulator should suspend execution after starting MIDP application.
     * 
     * @return <code>true</code> if emulator should suspend execution
     * @see #suspend
     */
    boolean isSuspend() {
        return suspend;
    }

    /**
     * Returns true when 'y' or false when 'n' is provided
     * 
     * @throw IllegalArgumentException if s is neither 'y' nor 'n'
     */
    private boolean yesOrNo(final String s) {
        // Matching ignores case, so "Y" and "N" are accepted. A null argument throws
        // NullPointerException, and validateJdwpParameters relies on that to apply defaults.
        if(logger.isTraceEnabled())
            logger.trace("yesOrNo(s = " + s + ") -->");
        if (s.equalsIgnoreCase("y")) {
            logger.trace("<-- yesOrNo() = true");
            return true;
        }
        if (s.equalsIgnoreCase("n")) {
            logger.trace("<-- yesOrNo() = false");
            return false;
        }

        final String msg = "'" + s + "' is not a valid option ";
        logger.trace("<-- yesOrNo() = "+msg);
        throw new IllegalArgumentException(msg);
    }
    
    /**
     * Checks whether given host name is a local host.
     * 
     * @param host host name to check
     * 
     * @return <code>true</code> if the host passes is the local host
     */
    private boolean isLocalHost(final String host) throws UnknownHostException {
        if(logger.isTraceEnabled())
            logger.trace("isLocalHost(hostname = " + host + ") -->");
        // The host is resolved and then looked up among all addresses that the local host name
        // resolves to.
        final InetAddress address = InetAddress.getByName(host);
        
        final InetAddress[] addresses =
                InetAddress.getAllByName(InetAddress.getLocalHost()
                        .getHostName());
        logger.trace("<-- isLocalHost()");        
        return Arrays.asList(addresses).contains(address);
    }
}
