package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.device.connection.rmiimpl.ConnectionImpl;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionException;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;
import com.sun.jme.toolkit.device.debugging.rmiimpl.DebuggingImpl;
import com.sun.jme.toolkit.device.outputredirect.rmiimpl.OutputRedirectionImpl;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.odt.OdtProductAddress;
import com.sun.jme.toolkit.remoting.bridge.JavameNetworking;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingService;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingServiceListener;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridge;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.server.rmiimpl.ObjectServerImpl;
import com.sun.jme.toolkit.remoting.server.rmiimpl.RemotingConnectorImpl;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarderImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * A virtual connection to a physical TCK device.
 */
public class DeviceConnection implements JavameRemotingServiceListener {

    /** Logger */
    private static final Logger logger =
            Logger.getLogger(DeviceConnection.class);

    private final int deviceId;

    private final ProductInstanceId productId;
    private final OdtProductAddress productAddress;
    private final ProductParams productParams;

    private JavameServicesBridgeFactory javameServicesBridgeFactory;
    private DeviceConnectionManager deviceConnectionManager;

    private String rmiRegistryHost;
    private int rmiRegistryPort;

    private DeviceConnectionListener listener;

    private JavameRemotingService javameRemotingService;
    private JavameServicesBridge javameServicesBridge;

    private ObjectServerImpl objectServer;
    private RemotingConnectorImpl remotingConnector;

    private PortForwarder stdoutPortForwarder;
    private PortForwarder stderrPortForwarder;
    private PortForwarder jdwpPortForwarder;

    private final Object startStopLock = new Object();
    private boolean started;

    /**
     * Creates device connection.
     *
     * @param deviceId device handle
     * @param productId product ID
     * @param productAddress product address as detected by device detector
     * @param productParams product parameters
     */
    public DeviceConnection(int deviceId, ProductInstanceId productId,
            OdtProductAddress productAddress, ProductParams productParams) {

        this.deviceId = deviceId;
        this.productId = productId;
        this.productAddress = productAddress;
        this.productParams = productParams;
    }

    /**
     * Sets bridge factory for javame services.
     *
     * @param javameServicesBridgeFactory bridge factory
     */
    public final void setJavameServicesBridgeFactory(
            JavameServicesBridgeFactory javameServicesBridgeFactory) {

        this.javameServicesBridgeFactory = javameServicesBridgeFactory;
    }

    /**
     * Sets device connection manager.
     *
     * @param deviceConnectionManager device connection manager
     */
    public final void setDeviceConnectionManager(
            DeviceConnectionManager deviceConnectionManager) {

        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Sets name of the host at which the RMI registry to connect is running at.
     *
     * @param rmiRegistryHost host name
     */
    public final void setRmiRegistryHost(String rmiRegistryHost) {
        this.rmiRegistryHost = rmiRegistryHost;
    }

    /**
     * Sets port number at which the RMI registry to connect is listening on.
     *
     * @param rmiRegistryPort port number
     */
    public final void setRmiRegistryPort(int rmiRegistryPort) {
        this.rmiRegistryPort = rmiRegistryPort;
    }

    /**
     * Sets device connection listener.
     *
     * @param listener connection listener
     */
    public final void setListener(DeviceConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Gets product id.
     *
     * @return product id
     */
    public final ProductInstanceId getProductId() {
        return productId;
    }

    /**
     * Starts listening for incoming <code>esl</code> messages from device
     * specified by this device connection. Spawns separate threads for
     * devices output redirection and debugging.
     *
     * @throws DeviceNotAvailableException if attempt to connect to the physical
     *      device failed
     */
    public final void start() throws DeviceNotAvailableException {

        // The device address must be a DeviceIpAddress. This cast sits outside the try block, so a
        // ClassCastException here propagates as is.
        DeviceIpAddress deviceAddress = (DeviceIpAddress)
                productAddress.getDeviceAddress();

        try {
            InetAddress deviceHostAddress =
                    InetAddress.getByName(deviceAddress.getDeviceAddress());
            // Creation of the remoting service, the start of every service and the setting of the
            // flag run under startStopLock. serviceStopped takes the same lock, so its cleanup
            // cannot run in the middle of a start.
            synchronized (startStopLock) {
                // The remoting service must exist before startImpl. The bridge is built on it, and
                // getHostAddress() falls back to its host address.
                createJavameRemotingService(deviceHostAddress);
                startImpl(deviceHostAddress, getHostAddress());
                // The flag is set only once every step has succeeded. serviceStopped reports to
                // the listener only when it is set, so a connection whose start failed is never
                // reported as stopped.
                started = true;
            }
        } catch (DeviceNotAvailableException e) {
            logger.trace("Failed to connect to device " + deviceId + "!", e);
            // A failure only stops the remoting service here. The bridge, object server and
            // forwarders are released in cleanup(), which this class calls only from
            // serviceStopped.
            stopJavameRemotingService();
            throw e;
        } catch (Exception e) {
            logger.trace("Failed to connect to device " + deviceId + "!", e);
            stopJavameRemotingService();
            // Any other failure, such as an unresolvable device name, becomes a
            // DeviceNotAvailableException that carries only the original message. The cause is
            // logged at trace level.
            throw new DeviceNotAvailableException(e.getMessage());
        }
    }

    /**
     * Creates the object server, connects it to the RMI registry, starts
     * the javame services bridge and sets up stdout/stderr/jdwp forwarding
     * for this device connection.
     *
     * @param deviceHostAddress IP address of the device
     * @param serverHostAddress IP address of the RMI registry/object server
     * @throws Exception if operation failed
     */
    private void startImpl(InetAddress deviceHostAddress,
            InetAddress serverHostAddress) throws Exception {

        // The object server has to exist first because the bridge factory receives it.
        createObjectServer();

        javameServicesBridge =
                javameServicesBridgeFactory.createInstance(
                objectServer, javameRemotingService);
        javameServicesBridge.start();

        // The forwarders are started before registerCommonServices, which reads their local ports.
        // A forwarder that failed to start leaves its field null, and -1 is then registered as its
        // port.
        connectStandardOuptut(deviceHostAddress, productParams.getProductStdoutPort());
        connectErrorOutput(deviceHostAddress, productParams.getProductStderrPort());
        connectDebugger(deviceHostAddress, productParams.getProductJdwpPort());
        registerCommonServices(serverHostAddress);
        // The connect command goes out last, after the bridge is running and all common services
        // are registered on the object server.
        initDeviceConnection();
    }

    protected void connectStandardOuptut(InetAddress deviceHostAddress,
            int portNumber) throws Exception {

        stdoutPortForwarder = createAndStartPortForwarder(
                deviceHostAddress, portNumber);
    }

    protected void connectErrorOutput(InetAddress deviceHostAddress, int portNumber)
            throws Exception {

        stderrPortForwarder = createAndStartPortForwarder(
                deviceHostAddress, portNumber);
    }

    protected void connectDebugger(InetAddress deviceHostAddress, int portNumber)
            throws Exception {

        jdwpPortForwarder = createAndStartPortForwarder(
                deviceHostAddress, portNumber);
    }

    protected final OdtProductAddress getProductAddress() {
        return productAddress;
    }

    /**
     * Terminates this connection.
     */
    public final void stop() {
        // Only the remoting service is stopped here. The bridge, object server and forwarders are
        // released by cleanup() when serviceStopped runs.
        stopJavameRemotingService();
    }

    /**
     * Gets port number to connect to for getting device stdout redirection.
     *
     * @return port number
     */
    public final int getStdoutPortNumber() {
        return getPortNumber(stdoutPortForwarder);
    }

    /**
     * Gets port number to connect to for getting device stderr redirection.
     *
     * @return port number
     */
    public final int getStderrPortNumber() {
        return getPortNumber(stderrPortForwarder);
    }

    /**
     * Gets device id of this connection.
     *
     * @return device id
     */
    public final int getDeviceId() {
        return deviceId;
    }

    /**
     * Gets port number to connect to for debugging.
     *
     * @return port number
     */
    public int getJdwpPortNumber() {
        return getPortNumber(jdwpPortForwarder);
    }

    /**
     * Registers common services in remote TCK, like stdout/stderr redirection
     * and debugging.
     */
    private void registerCommonServices(InetAddress deviceLocalAddress) {

        // This receives the host address from getHostAddress(), not the device's address.
        ConnectionImpl connection = new ConnectionImpl();
        connection.setDeviceHostAddress(deviceLocalAddress);
        objectServer.registerObject(connection, "Connection");

        OutputRedirectionImpl outputRedirection = new OutputRedirectionImpl();
        outputRedirection.setStdoutPortNumber(getStdoutPortNumber());
        outputRedirection.setStderrPortNumber(getStderrPortNumber());
        objectServer.registerObject(
                outputRedirection, "OutputRedirection");

        DebuggingImpl debugging = new DebuggingImpl();
        debugging.setJdwpPortNumber(getJdwpPortNumber());
        objectServer.registerObject(debugging, "Debugging");
    }

    /**
     * Creates javame remoting service object.
     *
     * @param deviceHostAddress IP address of the device
     * @throws IOException I/O error
     */
    private void createJavameRemotingService(InetAddress deviceHostAddress)
            throws IOException {

        JavameRemotingService javameRemotingService =
                new JavameRemotingService(this);

        JavameNetworking javameNetworking = new JavameNetworking();

        // on device side
        javameNetworking.setServerAddress(deviceHostAddress);
        javameNetworking.setServerportNumber(productAddress.getPort());

        javameRemotingService.setJavameNetworking(javameNetworking);
        javameRemotingService.start();

        // The field is assigned only after start() succeeds. If start() throws,
        // stopJavameRemotingService sees the previous value, which is null on a first start.
        this.javameRemotingService = javameRemotingService;
    }

    /**
     * Stops javame remoting service.
     */
    private void stopJavameRemotingService() {
        if (javameRemotingService != null) {
            javameRemotingService.stop();
        }
    }

    /**
     * Creates and starts the RMI object server and the remoting connector
     * attached to it.
     *
     * @throws Exception if operation failed
     */
    private void createObjectServer() throws Exception {

        ObjectServerImpl objectServer = new ObjectServerImpl();
        // The name is derived from the device handle, for example "device-7" for device 7.
        objectServer.setName("device-" + deviceId);
        // Launches object server
        objectServer.start();
        // The server is stored right after it starts, so stopObjectServer can stop it even if the
        // connector below fails to start.
        this.objectServer = objectServer;

        RemotingConnectorImpl remotingConnector = new RemotingConnectorImpl();
        remotingConnector.setRmiRegistryHost(rmiRegistryHost);
        remotingConnector.setRmiRegistryPort(rmiRegistryPort);
        // Connects to the object server
        remotingConnector.setObjectServerImpl(objectServer);
        remotingConnector.start();

        this.remotingConnector = remotingConnector;
    }

    /**
     * Stops the remoting connector and the remote object server.
     */
    private void stopObjectServer() {
        // The connector is stopped before the server it is attached to. Each failure is logged and
        // swallowed so the other still gets stopped, and the fields are nulled so that a second
        // call does nothing.
        if (remotingConnector != null) {
            try {
                remotingConnector.stop();
            } catch (Exception e) {
                logger.trace("Failed to stop remoting connector!", e);
            }
            remotingConnector = null;
        }
        if (objectServer != null) {
	        try {
                objectServer.stop();
            } catch (Exception e) {
                logger.trace("Failed to stop object server!", e);
            }
	        objectServer = null;
        }
    }

    /**
     * Sends connect command to the TCK device.
     *
     * @throws DeviceNotAvailableException if remote call failed
     */
    private void initDeviceConnection() throws DeviceNotAvailableException {
        try {
            ConnectionManager deviceConnectionManager =
                    getDeviceConnectionManager();

            deviceConnectionManager.initializeConnection();

        } catch (ConnectionException e) {
            // A ConnectionException passes its own message through. Any other failure, including
            // the cast in getDeviceConnectionManager, gets a generic message.
            logger.trace("Failed to initialize connection with device " +
                    deviceId + "!", e);
            throw new DeviceNotAvailableException(e.getMessage());
        } catch (Exception e) {
            logger.trace("Failed to initialize connection with device " +
                    deviceId + "!", e);
            throw new DeviceNotAvailableException("Failed to initialize " +
                    "connection with device " + deviceId +
                    "! (possible runtime incompatibility)");
        }
    }

    /**
     * Gets connection manager for a device specified by this connection.
     *
     * @return connection manager
     * @throws Exception if connection to device failed
     */
    private ConnectionManager getDeviceConnectionManager() throws Exception {

        // The remote object is looked up under the simple class name, "ConnectionManager".
        return (ConnectionManager)
                deviceConnectionManager.openDeviceConnection(deviceId).findObject(
                        ConnectionManager.class,
                        ConnectionManager.class.getSimpleName());
    }

    /**
     * Gets IP address of the host at which this TCK service runs at.
     *
     * @return IP address
     */
    private InetAddress getHostAddress() {

        DeviceIpAddress deviceAddress = (DeviceIpAddress)
                productAddress.getDeviceAddress();

        String hostAddress = deviceAddress.getHostAddress();

        // An explicitly configured host address takes precedence. If it is null or cannot be
        // resolved, the remoting service's host address is used, so that service must already be
        // started.
        if (hostAddress != null) {
            try {
                return InetAddress.getByName(hostAddress);
            } catch (UnknownHostException e) {}
        }
        return javameRemotingService.getHostAddress();
    }

    /**
     * Gets local port number on which specified port forwarder listens.
     *
     * @param portForwarder port forwarder (can be null)
     * @return local port number, or -1 if port forwarder was null
     */
    private static final int getPortNumber(PortForwarder portForwarder) {
        // -1 stands for a forwarder that is absent, either not yet created or failed to start.
        return portForwarder != null ? portForwarder.getLocalPort() : -1;
    }

    /**
     * Creates a port forwarder and lauches it.
     *
     * @param hostAddress IP address of the host to connect to
     * @param portNumber port to connect to
     * @return port forwarder, or null if port forwarder could not be started
     */
    private static PortForwarder createAndStartPortForwarder(
            InetAddress hostAddress, int portNumber) {

        // Setup and start port forwarder

        PortForwarder portForwarder =
                new PortForwarderImpl(0, hostAddress, portNumber);
        try {
            portForwarder.start();
            return portForwarder;
        } catch (IOException e) {
            // A forwarder that fails to start is dropped without logging. Callers must accept
            // null.
            return null;
        }
    }

    /**
     * Cleans up resources allocated by this connection.
     */
    protected void cleanup() {
        // The bridge is stopped before the object server it was created with.
        if (javameServicesBridge != null) {
            javameServicesBridge.stop();
        }
        stopObjectServer();
        if (stdoutPortForwarder != null) {
            stdoutPortForwarder.stop();
        }
        if (stderrPortForwarder != null) {
            stderrPortForwarder.stop();
        }
        if (jdwpPortForwarder != null) {
            jdwpPortForwarder.stop();
        }
    }

    /**
     * Notifies that communication channel related to this connection has
     * been closed.
     *
     * @param javameRemotingService javame remoting service
     */
    public final void serviceStopped(JavameRemotingService javameRemotingService) {
        synchronized (startStopLock) {
            // Cleanup runs under startStopLock so it cannot interleave with a start still in
            // progress. The listener is called outside the lock.
            cleanup();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device " + deviceId + " stopped.");
        }
        if (listener != null && started) {
            listener.connectionStopped(this);
        }
    }
}
