package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.services.connmanager.ConnectionManagerService;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.device.connection.rmiimpl.ConnectionImpl;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionException;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionManager;
import com.sun.jme.toolkit.device.debugging.rmiimpl.DebuggingImpl;
import com.sun.jme.toolkit.device.outputredirect.rmiimpl.OutputRedirectionImpl;
import com.sun.jme.toolkit.deviceadapter.api.ConnectionListener;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.odt.OdtProductAddress;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingService;
import com.sun.jme.toolkit.remoting.bridge.JavameRemotingServiceListener;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridge;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.bridge.JavameSocketConnector;
import com.sun.jme.toolkit.remoting.bridge.SocketConfiguration;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.remoting.server.rmiimpl.ObjectServerImpl;
import com.sun.jme.toolkit.remoting.server.rmiimpl.RemotingConnectorImpl;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.LoopbackSocketFactory;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarderImpl;
import com.sun.jme.toolkit.util.net.SocketAddressProvider;
import com.sun.jme.toolkit.util.net.SocketAddressProviderStatic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * The <code>DeviceConnection</code> establishes connection with
 * the device based on the given product address and manages all
 * its resources.
 */
public class DeviceConnection implements JavameRemotingServiceListener {

    private static final Logger logger = Logger.getLogger(
            DeviceConnection.class);

    private final int deviceId;

    private final ProductInstanceId productId;

    private final OdtProductAddress productAddress;

    private final ProductParams productParams;

    /** the address of the java device manager's rmi registry */
    private SocketAddressProvider rmiRegistryAddress;

    /** factory to create bridges between object servers and jme services */
    private JavameServicesBridgeFactory javameServicesBridgeFactory;

    /** the remoting device connection manager */
    private DeviceConnectionManager deviceConnectionManager;

    /** the device connection listener */
    private ConnectionListener listener;

    /** the socket configuration used for javame remoting connections */
    private SocketConfiguration socketConfiguration;

    /** the javame remoting connection to the device */
    private JavameRemotingService javameRemotingService;

    /** the bridge between the device server and the jme services */
    private JavameServicesBridge javameServicesBridge;

    /** the object server for jme common services */
    private ObjectServerImpl objectServer;

    /** the remoting connector for the jme common services */
    private RemotingConnectorImpl remotingConnector;

    /** the device stdout port forwarder */
    private PortForwarder stdoutPortForwarder;

    /** the device stderr port forwarder */
    private PortForwarder stderrPortForwarder;

    /** the device jdwp port forwarder */
    private PortForwarder jdwpPortForwarder;

    /** lock used to synchronize start and stop operations */
    private final Object startStopLock = new Object();

    /** flag indicating that the connection to the device is started */
    private boolean started;

    /** the jme object server connection to the device */
    private ObjectServerConnection deviceObjectServerConnection;

    /**
     * Constructs a new device connection for the specified product.
     *
     * @param deviceId the id of this device
     * @param productId the product id
     * @param productAddress the address of the product
     * @param productParams the extra parameters associated with
     *                      the requested product
     */
    public DeviceConnection(int deviceId, ProductInstanceId productId,
            OdtProductAddress productAddress, ProductParams productParams) {
        this.deviceId = deviceId;
        this.productId = productId;
        this.productAddress = productAddress;
        this.productParams = productParams;
    }

    /**
     * Sets the address of the RMI registry to use for this connection.
     * @param rmiRegistryAddress the RMI registry address
     */
    public void setRmiRegistryAddress(SocketAddressProvider rmiRegistryAddress) {
        this.rmiRegistryAddress = rmiRegistryAddress;
    }

    /**
     * Sets the javame services bridge factory to use for this connection.
     * @param javameServicesBridgeFactory the javame services bridge factory
     */
    public final void setJavameServicesBridgeFactory(
            JavameServicesBridgeFactory javameServicesBridgeFactory) {
        this.javameServicesBridgeFactory = javameServicesBridgeFactory;
    }

    /**
     * Sets the device connection manager used to create object server
     * connections to the actual device.
     * @param deviceConnectionManager the device connection manager
     */
    public final void setDeviceConnectionManager(DeviceConnectionManager
            deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Sets the device connection listener to notify on connection stopped.
     * @param listener the connection listener
     */
    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the javame socket configuration to use for this connection.
     * @param socketConfiguration the socket configuration
     */
    public final void setSocketConfiguration(
            SocketConfiguration socketConfiguration) {
        this.socketConfiguration = socketConfiguration;
    }

    /**
     * Gets the id of the product for this connection.
     * @return the product id
     */
    public final ProductInstanceId getProductId() {
        return productId;
    }

    /**
     * Connects to the device whose address is specified by the
     * argument of the constructor.
     *
     * @throws DeviceNotAvailableException if this device connection
     *      cannot be established for some reason
     */
    public final void start() throws DeviceNotAvailableException {
        // The product's device address must be a DeviceIpAddress. This cast runs before the try
        // block, so a mismatch is not turned into DeviceNotAvailableException.
        final DeviceIpAddress deviceAddress =
                (DeviceIpAddress) productAddress.getDeviceAddress();
        try {
            final InetAddress deviceInetAddress =
                    InetAddress.getByName(deviceAddress.getDeviceAddress());
            // Start holds the same lock that serviceStopped takes, so cleanup cannot run halfway
            // through start. The started flag is set only after every step has succeeded.
            synchronized (startStopLock) {
                createJavameRemotingService(deviceInetAddress);
                // The host address is resolved only after the remoting service exists, because
                // getHostAddress may fall back to javameRemotingService.getHostAddress().
                startImpl(deviceInetAddress, getHostAddress());
                started = true;
            }
        } catch (DeviceNotAvailableException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to connect to device "
                             + deviceId + "!", ex);
            }
            // Stopping the remoting service leads to cleanup, as in stop(). Because started is
            // still false, serviceStopped does not notify the listener about a start that failed.
            stopJavameRemotingService();
            throw ex;
        } catch (Exception ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to connect to device "
                             + deviceId + "!", ex);
            }
            // Any other failure is wrapped with its message only; the original exception appears
            // only in the trace log.
            stopJavameRemotingService();
            throw new DeviceNotAvailableException(ex.getMessage());
        }
    }

    private void startImpl(InetAddress address,
            InetAddress hostAddress) throws Exception {
        // The object server must exist before the bridge is created, because the bridge is built
        // from it.
        createObjectServer();
        javameServicesBridge = javameServicesBridgeFactory.createInstance(
                objectServer, javameRemotingService);
        javameServicesBridge.start();
        this.connectStandardOuptut(address,
                productParams.getProductStdoutPort());
        // When stdout and stderr share one device port, only one forwarder is created.
        // stderrPortForwarder stays null and getStderrPortNumber reports the stdout forwarder's
        // local port.
        if (productParams.getProductStdoutPort()
                != productParams.getProductStderrPort()) {
            this.connectErrorOutput(address,
                    productParams.getProductStderrPort());
        }
        this.connectDebugger(address, productParams.getProductJdwpPort());
        // This runs after the forwarders are started so that the published port numbers are the
        // real local ports, or -1 for a forwarder that failed.
        registerCommonServices(hostAddress);
        // This runs last. It opens the device object server connection on first use and fails the
        // start if the device's ConnectionManager cannot be initialized.
        initDeviceConnection();
    }

    /**
     * Connects to the device standard output. Can be overwritten in subclasses
     * for making custom connection.
     * @param address the device address
     * @param port the device standard output port
     * @throws Exception if the connection cannot be established
     */
    protected void connectStandardOuptut(InetAddress address,
            int port) throws Exception {
        // getStdoutPortNumber reads this private field. An override that does not call super
        // leaves the reported port at -1.
        stdoutPortForwarder = createAndStartPortForwarder(address,
                port, true);
    }

    /**
     * Connects to the device error output. Can be overwritten in subclasses
     * for making custom connection.
     * @param address the device address
     * @param port the device error output port
     * @throws Exception if the connection cannot be established
     */
    protected void connectErrorOutput(InetAddress address,
            int port) throws Exception {
        stderrPortForwarder = createAndStartPortForwarder(address,
                port, true);
    }

    /**
     * Connects to the device debugger. Can be overwritten in subclasses
     * for making custom connection.
     * @param address the device address
     * @param port the debugger port
     * @throws Exception if the connection cannot be established
     */
    protected void connectDebugger(InetAddress address,
            int port) throws Exception {
        jdwpPortForwarder = createAndStartPortForwarder(address, port, false);
    }

    /**
     * Returns the product address that this connection represents.
     * @return the product address
     */
    protected final OdtProductAddress getProductAddress() {
        return this.productAddress;
    }

    /**
     * Disconnects the device connection described by this object.
     */
    public final void stop() {
        // stopping the javame remoting service also stops the device connection
        stopJavameRemotingService();
    }

    /**
     * Gets the local port number used to connect to the device output.
     * @return the local port number
     */
    public final int getStdoutPortNumber() {
        return getPortNumber(this.stdoutPortForwarder);
    }

    /**
     * Gets the local port number used to connect to the device error output.
     * @return the local port number
     */
    public final int getStderrPortNumber() {
        // This uses the stdout forwarder when stdout and stderr share one device port,
        // because both streams then share one local port.
        return getPortNumber(productParams.getProductStdoutPort()
                == productParams.getProductStderrPort()
                ? this.stdoutPortForwarder : this.stderrPortForwarder);
    }

    /** Gets the device id representing this connection.
     * @return the device id
     */
    public final int getDeviceId() {
        return this.deviceId;
    }

    /**
     * Gets the device debugger port number.
     * @return the jdwp port number
     */
    public int getJdwpPortNumber() {
        return getPortNumber(this.jdwpPortForwarder);
    }

    /**
     * Checks that the connection to the javame remoting service exists.
     * @return <code>true</code> if connection exists, <code>false</code>
     *      otherwise
     */
    public boolean checkConnection() {
        // Any exception gives false. This includes the NullPointerException thrown when start has
        // not yet created javameRemotingService.
        try {
            ((ConnectionManagerService) javameRemotingService
                    .getRemoteObject("ConnectionManager",
                    ConnectionManagerService.class)).checkConnection();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void registerCommonServices(InetAddress address) {
        ConnectionImpl connection = new ConnectionImpl();
        connection.setDeviceHostAddress(address);
        this.objectServer.registerObject(connection, "Connection");
        OutputRedirectionImpl redirection = new OutputRedirectionImpl();
        redirection.setStdoutPortNumber(getStdoutPortNumber());
        redirection.setStderrPortNumber(getStderrPortNumber());
        this.objectServer.registerObject(redirection, "OutputRedirection");
        DebuggingImpl debugging = new DebuggingImpl();
        debugging.setJdwpPortNumber(getJdwpPortNumber());
        this.objectServer.registerObject(debugging, "Debugging");
    }

    private void createJavameRemotingService(
            InetAddress address) throws IOException {
        // This connection is the service's listener, so a stop of the service comes back through
        // serviceStopped.
        JavameRemotingService service = new JavameRemotingService(this);
        SocketAddressProviderStatic socketAddressProvider =
                new SocketAddressProviderStatic();
        socketAddressProvider.setHost(address);
        socketAddressProvider.setPort(productAddress.getPort());
        JavameSocketConnector socketConnector = new JavameSocketConnector();
        socketConnector.setJavameSocketAddressProvider(socketAddressProvider);
        service.setJavameSocketConnector(socketConnector);
        service.setSocketConfiguration(socketConfiguration);
        service.start();
        // The field is assigned only after service.start() returns. If start throws,
        // stopJavameRemotingService in start() does not see this new service.
        javameRemotingService = service;
    }

    private void stopJavameRemotingService() {
        if (javameRemotingService != null) {
            this.javameRemotingService.stop();
        }
    }

    private void createObjectServer() throws Exception {
        ObjectServerImpl server = new ObjectServerImpl();
        // The server name is the device id with a prefix, e.g. "device-3" for device id 3.
        server.setName("device-" + deviceId);
        server.start();
        // The server is stored before the connector is built, so stopObjectServer can still stop
        // it if the connector fails to start.
        this.objectServer = server;
        RemotingConnectorImpl connector = new RemotingConnectorImpl();
        connector.setRmiRegistryAddress(rmiRegistryAddress);
        connector.setObjectServerImpl(objectServer);
        // One loopback factory serves both the server and client sides of the connector.
        LoopbackSocketFactory socketFactory = new LoopbackSocketFactory();
        connector.setServerSocketFactory(socketFactory);
        connector.setClientSocketFactory(socketFactory);
        connector.start();
        this.remotingConnector = connector;
    }

    /**
     * The connector is stopped before the object server it exposes. Each failure is only traced,
     * and each field is cleared, so a second call does nothing.
     */
    private void stopObjectServer() {
        if (this.remotingConnector != null) {
            try {
                remotingConnector.stop();
            } catch (Exception ex) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to stop remoting connector!", ex);
                }
            }
            this.remotingConnector = null;
        }
        if (this.objectServer != null) {
            try {
                this.objectServer.stop();
            } catch (Exception ex) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to stop object server!", ex);
                }
            }
            this.objectServer = null;
        }
    }

    private void initDeviceConnection() throws DeviceNotAvailableException {
        try {
            getDeviceConnectionManager().initializeConnection();
        } catch (ConnectionException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to initialize connection with device "
                                + deviceId + "!", ex);
            }
            throw new DeviceNotAvailableException(ex.getMessage());
        } catch (Exception ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to initialize connection with device "
                                + deviceId + "!", ex);
            }
            // Anything other than a ConnectionException is reported as a possible runtime
            // incompatibility. The cause is kept only in the trace log.
            throw new DeviceNotAvailableException(
                    "Failed to initialize connection with device "
                            + deviceId + "! (possible runtime incompatibility)");
        }
    }

    private ConnectionManager getDeviceConnectionManager() throws Exception {
        return (ConnectionManager) getDeviceObjectServerConnection()
                .findObject(ConnectionManager.class,
                ConnectionManager.class.getSimpleName());
    }

    private InetAddress getHostAddress() {
        // An explicit host address in the device address takes precedence. When it is null or
        // cannot be resolved, the remoting service's host address is used.
        InetAddress decatedHostAddress = null;
        String hostAddress = ((DeviceIpAddress) this.productAddress
                .getDeviceAddress()).getHostAddress();
        if (hostAddress != null) {
            try {
                decatedHostAddress = InetAddress.getByName(hostAddress);
            } catch (UnknownHostException ex) {
                // fall back to the remoting service's host address
            }
        }
        if (decatedHostAddress == null) {
            decatedHostAddress = javameRemotingService.getHostAddress();
        }
        return decatedHostAddress;
    }

    /**
     * -1 means no forwarder exists, either because none was started or because it failed to start.
     */
    private static final int getPortNumber(PortForwarder forwarder) {
        int port = -1;
        if (forwarder != null) {
            port = forwarder.getLocalPort();
        }
        return port;
    }

    private static PortForwarder createAndStartPortForwarder(
            InetAddress redirectAddress, int redirectPort,
            boolean stdout) {
        PortForwarder forwarder = null;
        try {
            // Port 0 lets the system choose a free local port. The forwarder's getLocalPort later
            // reports it.
            ServerSocket localSocket = new ServerSocket(0);
            forwarder = new PortForwarderImpl(localSocket,
                    redirectAddress, redirectPort, stdout);
            forwarder.start();
        } catch (IOException ex) {
            // no forwarder is available; the port number is reported as -1
            forwarder = null;
        }
        return forwarder;
    }

    /**
     * Gets called to release all the resources associated with this connection.
     */
    protected void cleanup() {
        // The device object server connection is closed first, then the bridge, then the local
        // object server. This synchronizes on this, as getDeviceObjectServerConnection does.
        try {
            synchronized (this) {
                if (this.deviceObjectServerConnection != null) {
                    this.deviceObjectServerConnection.close();
                }
            }
            if (this.javameServicesBridge != null) {
                this.javameServicesBridge.stop();
            }
            stopObjectServer();
        } finally {
            // The forwarders are stopped in finally, so their sockets are released even if an
            // earlier shutdown step throws.
            if (this.stdoutPortForwarder != null) {
                this.stdoutPortForwarder.stop();
            }
            if (this.stderrPortForwarder != null) {
                this.stderrPortForwarder.stop();
            }
            if (this.jdwpPortForwarder != null) {
                this.jdwpPortForwarder.stop();
            }
        }
    }

    /**
     * Called when the javame remoting service to the device stops.
     * @param service the service that has stopped.
     */
    public final void serviceStopped(JavameRemotingService service) {
        // Cleanup runs under the start/stop lock, so it waits for a start in progress. The
        // listener is notified outside the lock and only when the connection had been fully
        // started.
        synchronized (startStopLock) {
            cleanup();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device "
                         + deviceId + " stopped.");
        }
        if (listener != null && started) {
            listener.connectionStopped(this);
        }
    }

    /**
     * The connection is opened at most once and then cached. The method is synchronized on this to
     * match the close in cleanup.
     */
    private synchronized ObjectServerConnection getDeviceObjectServerConnection()
            throws Exception {
        if (deviceObjectServerConnection == null) {
            deviceObjectServerConnection =
                    this.deviceConnectionManager.openDeviceConnection(deviceId);
        }
        return deviceObjectServerConnection;
    }
}
