/*
 * Host-side adapter that turns products reported by an ODT detector into registered devices and
 * manages host connections to them. start rebuilds a map from (product instance id, IP string) to
 * device id using existing registrations, marks every device of this adapter UNAVAILABLE, then
 * subscribes to detection callbacks; productDetected and productRemoved register new devices or
 * switch known ones between AVAILABLE and UNAVAILABLE. connect picks a detected or stored address,
 * optionally verifies the product answering there, starts a DeviceConnection, records it and
 * writes any new address back into the registration; connectionStopped and reportFailure undo that
 * state. Three monitors are used: deviceDetectionLock for the product-to-device map, the
 * connectedDevices map for connections and connected addresses, and the adapter itself for connect
 * and the stopped flag. Collaborators arrive through setters and must be set before start; the
 * auto device type detector may stay null.
 */
package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.AcceptParents;
import com.sun.jme.toolkit.deviceadapter.api.ConnectionListener;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.api.VerbosityLevel;
import com.sun.jme.toolkit.devicedetection.odt.OdtDetectionResult;
import com.sun.jme.toolkit.devicedetection.odt.OdtDetectorClient;
import com.sun.jme.toolkit.devicedetection.odt.OdtDeviceDetector;
import com.sun.jme.toolkit.devicedetection.odt.OdtProductAddress;
import com.sun.jme.toolkit.devicedetection.rmi.AutoDevTypeDetectorImpl;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.bridge.SocketConfiguration;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.util.io.FileUtils;
import com.sun.jme.toolkit.util.net.SocketAddressProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * On the <b>host</b> side device adapter plugin for devices detected
 * through ODT.
 */

public class GenericOdtDeviceAdapter implements GenericOdtDeviceAdapterMBean,
        ConnectionListener, OdtDetectorClient, DetectionProcessListener {

    /**
     * Registration property key holding the device's IP address as a string; PRODUCT_UUID,
     * PRODUCT_DESCR and PRODUCT_PORT are the other keys this adapter reads and writes.
     */
    private static final String DEVICE_ADDR = "DEVICE_ADDR";

    private static final Logger LOGGER =
            Logger.getLogger(GenericOdtDeviceAdapter.class);

    /**
     * Live connections by device id; an entry exists from a successful connect until
     * connectionStopped handles that same connection. Guarded by its own monitor, which also
     * guards deviceAddresses.
     */
    private final Map<Integer, DeviceConnection> connectedDevices;
    /**
     * Address of each connected device mapped to its id, filled after connect succeeds, so
     * reportFailure can map a failing address back to a device.
     */
    private final Map<DeviceAddress, Integer> deviceAddresses;

    /**
     * Configuration per product descriptor; products whose descriptor has no entry here are
     * ignored on detection and refused by connect.
     */
    private final Map<ProductDescriptor, ProductParams> productsParams;
    /**
     * Device id for each (product instance id, IP string) pair; accessed under deviceDetectionLock
     * except in the first loop of start.
     */
    private final Map<OdtProductInstanceId, Integer> productIdToDeviceId;

    /**
     * Serializes detection callbacks, getAssignedDeviceId and the initial detection scan in start
     * over productIdToDeviceId.
     */
    private final Object deviceDetectionLock;

    private DeviceManager deviceManager;
    private DeviceStateManager deviceStateManager;
    private DeviceConnectionManager deviceConnectionManager;

    private OdtDeviceDetector odtDeviceDetector;
    private String adapterName;
    /**
     * Set by stop under the adapter monitor; connect, which holds the same monitor, refuses
     * requests once it is true.
     */
    private boolean stopped;
    private JavameServicesBridgeFactory jmeServicesBridgeFactory;
    private int remotingPortNumber;
    /**
     * When true, connect skips the ODT handshake against the target address before creating a
     * connection.
     */
    private boolean disableVerification;
    /**
     * Timeout passed to the detector when connect verifies the product at an address.
     */
    private int verificationConnectTimeout;
    private SocketConfiguration socketConfiguration;
    private SocketAddressProvider rmiRegistryAddress;

    private AutoDevTypeDetectorImpl autoDevTypeDetector;

    /**
     * Cleared each time connect stores a new connection and set by
     * setDeviceConnectionWatchdogStarted; the same object is the monitor returned by
     * getConnectionStateLock.
     */
    private AtomicBoolean deviceConnectionWatchdogStarted =
            new AtomicBoolean(false);

    public GenericOdtDeviceAdapter() {
        connectedDevices = new HashMap<Integer, DeviceConnection>();
        productsParams = new HashMap<ProductDescriptor, ProductParams>();
        productIdToDeviceId =
                new HashMap<OdtProductInstanceId, Integer>();
        deviceDetectionLock = new Object();

        deviceAddresses = new HashMap<DeviceAddress, Integer>();
    }

    public void setRmiRegistryAddress(SocketAddressProvider provider) {
        rmiRegistryAddress = provider;
    }

    public final void setRemotingPortNumber(int number) {
        remotingPortNumber = number;
    }

    public final void setAutoDevTypeDetector(AutoDevTypeDetectorImpl t) {
        autoDevTypeDetector = t;
    }

    public final void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public final void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    public void setDeviceConnectionManager(DeviceConnectionManager manager) {
        deviceConnectionManager = manager;
    }

    public void setOdtDeviceDetector(final OdtDeviceDetector odtDeviceDetector) {
        this.odtDeviceDetector = odtDeviceDetector;
    }

    public final void setJmeServicesBridgeFactory(
            JavameServicesBridgeFactory f) {
        jmeServicesBridgeFactory = f;
    }

    /**
     * A second call with the same descriptor replaces the earlier params.
     */
    public final void addProductParams(ProductParams pp) {
        productsParams.put(pp.getProductDescriptor(), pp);
    }

    public final String getName() {
        return adapterName;
    }

    public final void setName(final String name) {
        adapterName = name;
    }

    public final void setDisableVerification(final boolean disableVerification) {
        this.disableVerification = disableVerification;
    }

    public final void setVerificationConnectTimeout(
            final int verificationConnectTimeout) {
        this.verificationConnectTimeout = verificationConnectTimeout;
    }

    public final void setSocketConfiguration(
            final SocketConfiguration socketConfiguration) {
        this.socketConfiguration = socketConfiguration;
    }

    /**
     * Must run after the setters, since it dereferences deviceManager, deviceStateManager and
     * odtDeviceDetector; only autoDevTypeDetector may be null.
     */
    public void start() {
        // initialize registered devices state
        for (int deviceId : deviceManager.getDeviceIds(adapterName)) {
            // A registration without PRODUCT_UUID gets no map entry, so detection cannot map back
            // to it; it still gets the UNAVAILABLE state below.
            ProductInstanceId productInstanceId = getProductInstanceId(deviceId);
            if (productInstanceId != null) {
                // The key uses the stored IP string as is; a registration without DEVICE_ADDR is
                // keyed with a null address, which the String constructor of OdtProductInstanceId
                // accepts.
                String address = (String) deviceManager.getDeviceRegistration(
                        deviceId).getProperty(DEVICE_ADDR);
                productIdToDeviceId.put(new OdtProductInstanceId(productInstanceId, address),
                                        deviceId);
            }
            
            // First set to UNAVAILABLE, then to AVAILABLE below when scanning
            // detected devices.
            deviceStateManager.setDeviceState(deviceId, DeviceState.UNAVAILABLE);
        }

        // Replaces configured jar names with absolute, slash-separated paths of matching API
        // files, e.g. a boot class path entry a.jar becomes /path/to/lib/a.jar when that file is
        // among FileUtils.getAPIFiles().
        for (ProductParams params : productsParams.values()) {
            final DeviceProperties deviceProperties =
                    params.getDeviceProperties();
            final String[] classPath =
                    createBootClassPath(deviceProperties.getBootClassPath());
            deviceProperties.setBootClassPathAsArray(classPath);
            final String [] apis =
                createBootClassPath(deviceProperties.getApis());
            deviceProperties.setApisAsArray(apis);
        }

        /* register with device auto-detector and perform initial population */
        synchronized (deviceDetectionLock) {
            // Registering and reading the current results inside the lock makes productDetected
            // callbacks wait until the initial population below has finished, so they cannot
            // interleave with it.
            odtDeviceDetector.addOdtDetectorClient(this);

            // Unchecked cast: the detector's map is taken to hold these key and value types.
            Map<OdtProductAddress, OdtDetectionResult> addressToDetectionResult =
                    (Map<OdtProductAddress, OdtDetectionResult>)
                            odtDeviceDetector.getAddressToDetectionResult();

            for (OdtProductAddress address : addressToDetectionResult.keySet()) {
                OdtDetectionResult result =
                        addressToDetectionResult.get(address);
                // Each already-detected product is processed as if just detected, which marks
                // known devices AVAILABLE or registers new ones.
                productDetectedImpl(result.getProductInstanceId(),
                                    result.getProductDescriptor(), address);
            }

            // Only when an auto device type detector was injected does this adapter receive its
            // progress and failure reports.
            if (autoDevTypeDetector != null) {
                autoDevTypeDetector.addDetectionProcessListener(this);
            }
        }
    }

    /**
     * Listeners are removed first so no new detection events or failure reports are requested from
     * this adapter while connections are torn down.
     */
    public void stop() {
        if (autoDevTypeDetector != null) {
            autoDevTypeDetector.removeDetectionProcessListener(this);
        }

        odtDeviceDetector.removeOdtDetectorClient(this);

        /*
         * Prevent further requests for device connections.
         */
        synchronized (this) {
            // Because connect is synchronized on this adapter, taking the monitor here waits for
            // any connect in progress to finish before the flag is set.
            stopped = true;
        }

        /*
         * Copy the connections so that they are stopped outside the lock.
         */
        DeviceConnection[] connections;
        synchronized (connectedDevices) {
            connections = getCurrentConnections();
        }

        for (DeviceConnection connection : connections) {
            connection.stop();
        }

        // Reports how many entries are still in connectedDevices after every copied connection was
        // asked to stop.
        if (LOGGER.isDebugEnabled()) {
            synchronized (connectedDevices) {
                LOGGER.debug(connectedDevices.size() + " device connections" +
                             " remained open.");
            }
        }
    }

    /*
     * Implementation of GenericOdtDeviceAdapterMBean interface
     */
    @Override
    public final synchronized void connect(
            int deviceId,
            final String[] args) throws DeviceNotAvailableException {
        // Checked under the adapter monitor, so no connect can begin its work once stop has set
        // the flag.
        if (stopped) {
            throw new DeviceNotAvailableException(
                    "Device adapter has been stopped!");
        }

        // Check if the device has already been connected to this host.
        // Remove all stale connections and stop all dead devices.
        // (This may occur if the device has been terminated by means not
        // controlled by this adapter.)
        DeviceConnection conn;
        // A live connection short-circuits the call, so a repeated connect does nothing, including
        // not reconnecting a second adapter.
        synchronized (connectedDevices) {
            conn = connectedDevices.get(deviceId);
            if (conn != null) {
                if (conn.checkConnection()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Device " + deviceId + " is alive and" +
                                     " the connection to it is up.");
                    }
                    return;
                }
            }
        }

        // Here conn is non-null only if checkConnection failed; it is stopped outside the map lock
        // and replaced by a fresh connection below, and connectionStopped ignores a connection
        // that is no longer the one stored for its id.
        if (conn != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Connection to device " + deviceId + " has" +
                             " been lost.");
            }
            // old connection to device exists
            // stop other client
            conn.stop();
        }

        RegistrationData registeredData =
                deviceManager.getDeviceRegistration(deviceId);
        if (registeredData == null) {
            throw new DeviceNotAvailableException("Device " + deviceId +
                                                  " not registered!");
        }

        // Both values come from the PRODUCT_UUID and PRODUCT_DESCR properties and may be null; a
        // descriptor without configured params is rejected below.
        ProductInstanceId registeredProductInstanceId =
                getProductInstanceId(registeredData);
        ProductDescriptor registeredProductDescriptor =
                getProductDescriptor(registeredData);
        ProductParams params =
                productsParams.get(registeredProductDescriptor);
        if (params == null) {
            throw new DeviceNotAvailableException("Registration for device " +
                    deviceId + " is invalid!");
        }

        // Null unless both DEVICE_ADDR and PRODUCT_PORT are stored; a freshly registered device
        // has no port yet, so its first connect depends on a current detection result.
        OdtProductAddress registeredAddress =
                getProductAddress(registeredData);
        // A current detection result takes precedence over the stored address; without a product
        // id no lookup is made and only the stored address can be used.
        OdtDetectionResult result =
                registeredProductInstanceId != null ?
                        odtDeviceDetector.getDetectionResult(
                                registeredProductInstanceId,
                                registeredAddress) :
                        null;
        OdtProductAddress productAddress =
                result != null ? result.getProductAddress() : registeredAddress;

        if (productAddress == null) {
            throw new DeviceNotAvailableException("Device " + deviceId +
                    " was not detected as connected and" +
                    " no address has been stored for it previously!");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using " + (result != null ? "detected" : "stored") +
                    " address for device " + deviceId + ": address = " +
                    productAddress.getDeviceAddress() +
                    ", port = " + productAddress.getPort());
        }

        DeviceConnection deviceConnection;

        try {
            // perform a regular verification check of the remote product
            // before we try starting the VM and threads
            if (!disableVerification) {
                // Fails when the product answering at the address is not the registered one, e.g.
                // a different UUID because another device now holds that IP.
                verifyConnectedDevice(productAddress,
                                      registeredProductInstanceId,
                                      registeredProductDescriptor);
            }

            deviceConnection = createDeviceConnection(deviceId,
                                                      registeredProductInstanceId,
                                                      productAddress,
                                                      params);
            configureDeviceConnection(deviceConnection);

            // Start, map insert and CONNECTED state happen under one lock, so
            // setUnconnectedDeviceState sees either no entry or the finished entry. Clearing the
            // flag makes isDeviceConnectionWatchdogStarted report false until
            // setDeviceConnectionWatchdogStarted is next called.
            synchronized (connectedDevices) {
                deviceConnection.start();

                connectedDevices.put(deviceId, deviceConnection);
                deviceStateManager.setDeviceState(deviceId, DeviceState.CONNECTED);

                deviceConnectionWatchdogStarted.set(false);
            }
        } catch (final DeviceNotAvailableException ex) {
            // address lookup or connect failed - invalidate the address as
            // the device may have vanished
            odtDeviceDetector.invalidate(productAddress);

            throw ex;
        }

        // Example: a device registered without a port (registeredAddress null) and detected at its
        // IP on some port gets DEVICE_ADDR and PRODUCT_PORT written here, so a later connect can
        // use the stored address without a detection result.
        if (!productAddress.equals(registeredAddress)) {
            LOGGER.debug("Updating stored address for device " + deviceId +
                         ": address = "
                         + productAddress.getDeviceAddress() +
                         ", port = " + productAddress.getPort());

            setProductAddress(registeredData, productAddress);
            deviceManager.updateDeviceRegistration(deviceId, registeredData);
        }

        // exit point on connected device
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connection to device " + deviceId + " established:" +
                         " stdout port = " +
                         deviceConnection.getStdoutPortNumber() +
                         ", stderr port = " +
                         deviceConnection.getStderrPortNumber() +
                         ", jdwp port = " +
                         deviceConnection.getJdwpPortNumber() + ".");
        }
        // Recorded only after a successful connect; connectionStopped removes it and reportFailure
        // consumes it.
        synchronized (connectedDevices) {
            deviceAddresses.put(productAddress.getDeviceAddress(), deviceId);
        }

        // A second adapter configured for the product is connected with the same id and arguments
        // once this connection is up; an AcceptParents adapter first receives this adapter as
        // parent and listener plus the new connection. Its exception reaches the caller while the
        // first connection stays registered.
        DeviceAdapter secondAdapter = params.getSecondAdapter();
        if (secondAdapter != null) {
            if (secondAdapter instanceof AcceptParents) {
                ((AcceptParents) secondAdapter).setParents(this,
                                                           deviceConnection,
                                                           this);
            }
            secondAdapter.connect(deviceId, args);
        }
    }

    /**
     * The flag is set before notifying under the AtomicBoolean's monitor, so a thread waiting on
     * getConnectionStateLock that rechecks the flag after waking sees true.
     */
    public void setDeviceConnectionWatchdogStarted() {
        deviceConnectionWatchdogStarted.set(true);
        synchronized (deviceConnectionWatchdogStarted) {
            deviceConnectionWatchdogStarted.notifyAll();
        }
    }

    public boolean isDeviceConnectionWatchdogStarted() {
        return deviceConnectionWatchdogStarted.get();
    }

    /**
     * Returns the flag object itself; a caller can synchronize and wait on it and is woken by
     * setDeviceConnectionWatchdogStarted.
     */
    public Object getConnectionStateLock() {
        return deviceConnectionWatchdogStarted;
    }

    /*
     * Callback indicating that a device connection has been stopped.
     */
    @Override
    public void connectionStopped(Object connection) {
        // Notifications carrying any other object type are ignored.
        if (!(connection instanceof DeviceConnection)) {
            return;
        }

        DeviceConnection brokenConnection = (DeviceConnection) connection;
        int deviceId = brokenConnection.getDeviceId();

        synchronized (connectedDevices) {
            DeviceConnection c = connectedDevices.get(deviceId);
            // Only the connection currently stored for the id is processed; a stale connection
            // already replaced by connect returns here, leaving the newer one untouched.
            if (c != brokenConnection) {
                return;
            }

            // Stop is repeated and any failure is ignored so the map and state cleanup below still
            // happen.
            try {
                c.stop();
            } catch (final Throwable t) {
                // swallow to propagate on
            }

            DeviceAddress address = c.getProductAddress().getDeviceAddress();
            if (address != null) {
                deviceAddresses.remove(address);
            }
            
            connectedDevices.remove(deviceId);

            // After disconnect the state reflects whether the detector still holds a result for
            // this product at this address: AVAILABLE if so, UNAVAILABLE otherwise.
            OdtDetectionResult result =
                    odtDeviceDetector.getDetectionResult(brokenConnection.getProductId(),
                                                         c.getProductAddress());
            deviceStateManager.setDeviceState(deviceId, result != null ?
                    DeviceState.AVAILABLE : DeviceState.UNAVAILABLE);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connection to device " + deviceId + " removed" +
                         " from the adapter.");
        }
    }

    /*
     * Implementation of the DeviceAdapter interface
     */
    public DeviceProperties getDeviceProperties(final int deviceId) {
        // Throws IllegalArgumentException when the id has no registration or no PRODUCT_DESCR, and
        // IllegalStateException when its descriptor has no configured params.
        ProductDescriptor productDescriptor =
                getProductDescriptor(deviceId);

        if (productDescriptor == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId +
                                               "!");
        }

        ProductParams params = productsParams.get(productDescriptor);
        if (params == null) {
            throw new IllegalStateException(
                    "Missing configuration for " +
                    productDescriptor + "!");
        }

        return params.getDeviceProperties();
    }

    public int getJdwpPort(final int deviceId) {
        // Only valid while the device has an entry in connectedDevices, that is after a successful
        // connect and before connectionStopped removes it.
        return connectedDevices.get(deviceId).getJdwpPortNumber();
    }

    /*
      Implementation of OdtDetectorClient interface
     */

    public void productDetected(ProductInstanceId productInstanceId,
                                ProductDescriptor productDescriptor,
                                OdtProductAddress odtProductAddress) {
        // Takes deviceDetectionLock so it waits for the initial population in start and does not
        // interleave with productRemoved.
        synchronized (deviceDetectionLock) {
            productDetectedImpl(productInstanceId, productDescriptor, odtProductAddress);
        }
    }

    public void productRemoved(ProductInstanceId productInstanceId,
                               DeviceAddress deviceAddress) {
        synchronized (deviceDetectionLock) {
            productRemovedImpl(productInstanceId, deviceAddress);
        }
    }

    public int getAssignedDeviceId(ProductInstanceId productInstanceId,
                                   DeviceAddress deviceAddress) {
        // Returns -1 when the pair has never been mapped; the address must be a DeviceIpAddress or
        // the key constructor throws IllegalArgumentException.
        int deviceId = -1;
        synchronized (deviceDetectionLock) {
            Integer devId = productIdToDeviceId.get(
                    new OdtProductInstanceId(productInstanceId, deviceAddress));
            if (devId != null) {
                deviceId = devId;
            }
        }
        return deviceId;
    }

    /*
     * External extension hooks
     */
    protected DeviceConnection createDeviceConnection(
            int deviceId,
            ProductInstanceId productInstanceId,
            OdtProductAddress productAddress,
            ProductParams params) {
        // Subclasses may return a specialised connection; connect configures, starts and records
        // whatever is returned.
        return new DeviceConnection(deviceId,
                                    productInstanceId,
                                    productAddress,
                                    params);
    }

    protected File getDeviceWorkDir(int deviceId) {
        return deviceManager.getDeviceWorkDirectory(deviceId);
    }

    /*
     * Implementation internals
     */

    private DeviceConnection[] getCurrentConnections() {
        // The caller must hold the connectedDevices monitor; the array snapshot lets connections
        // be stopped after the lock is released.
        Collection<DeviceConnection> connections = connectedDevices.values();

        DeviceConnection[] copy = new DeviceConnection[connections.size()];
        connections.toArray(copy);

        return copy;
    }

    private String[] createBootClassPath(final String[] names) {
        // Output order follows getAPIFiles, not the names array; names with no matching file are
        // dropped and a name listed twice yields its path twice.
        File[] libs = FileUtils.getAPIFiles();
        final List libPaths = new ArrayList();
        for (File lib : libs) {
            for (String name : names) {
                if (lib.getName().equals(name)) {
                    // Separators become forward slashes, e.g. on Windows C:\lib\a.jar becomes
                    // C:/lib/a.jar.
                    libPaths.add(lib.getAbsolutePath().
                        replace(File.separatorChar, '/'));
                }
            }
        }

        return (String[]) libPaths.toArray(new String[libPaths.size()]);
    }

    private void productDetectedImpl(
            final ProductInstanceId productInstanceId,
            final ProductDescriptor productDescriptor,
            final OdtProductAddress productAddress) {
        // register new device
        ProductParams pp = productsParams.get(productDescriptor);

        if (pp == null) {
            // unknown product
            return;
        }

        // The key is built from the detected DeviceAddress, whose constructor throws
        // IllegalArgumentException when it is not a DeviceIpAddress.
        Integer deviceId =
                productIdToDeviceId.get(
                        new OdtProductInstanceId(productInstanceId, productAddress.getDeviceAddress()));

        // stored address of the registered device, compared with the
        // detected one
        DeviceIpAddress oldAddress = null;
        if (deviceId != null) {
            String storedAddress =
                    (String) deviceManager.getDeviceRegistration(
                            deviceId).getProperty(DEVICE_ADDR);
            // A known device without DEVICE_ADDR leaves oldAddress null, so it falls through to a
            // fresh registration with a new id.
            if (storedAddress != null) {
                oldAddress = new DeviceIpAddress(storedAddress);
            }
        }

        // check if we have only to map to available (the stored address holds the device's IP only)
        if (oldAddress != null
                && productAddress.getDeviceAddress().getDeviceAddress().equals(oldAddress.getDeviceAddress())) {
            // Known device at the same IP: only the state changes, and setUnconnectedDeviceState
            // leaves a connected device alone. The port is not compared.
            setUnconnectedDeviceState(deviceId, DeviceState.AVAILABLE);
        } else {
            // register new one
            final String productName = pp.getProductName();
            // A new registration carries product name, adapter name, UUID, descriptor and, for IP
            // addresses, DEVICE_ADDR; PRODUCT_PORT is only written later by connect.
            RegistrationData rd = new RegistrationData(productName, adapterName);
            rd.setProperty("PRODUCT_UUID", productInstanceId.toString());
            rd.setProperty("PRODUCT_DESCR", productDescriptor.toString());

            if (productAddress.getDeviceAddress() instanceof DeviceIpAddress) {
                rd.setProperty(DEVICE_ADDR,
                        ((DeviceIpAddress) productAddress.getDeviceAddress()).getDeviceAddress());
            }

            deviceId = deviceManager.allocateDeviceId(rd);

            // The new id is mapped under the detected IP so later detections and removals of the
            // same pair resolve to it.
            productIdToDeviceId.put(
                    new OdtProductInstanceId(productInstanceId, productAddress.getDeviceAddress()),
                    deviceId);
            deviceStateManager.setDeviceState(deviceId, DeviceState.AVAILABLE);
        }
    }

    /**
     * A removal for an unmapped pair is ignored; a mapped device goes UNAVAILABLE unless it is
     * connected, and its registration and map entry are kept.
     */
    private void productRemovedImpl(ProductInstanceId productInstanceId,
                                    DeviceAddress devAddress) {
        Integer deviceId =
                productIdToDeviceId.get(new OdtProductInstanceId(productInstanceId, devAddress));

        if (deviceId != null) {
            // device removed
            setUnconnectedDeviceState(deviceId, DeviceState.UNAVAILABLE);
        }
    }

    /**
     * Null when the id has no registration or the registration has no PRODUCT_UUID.
     */
    private ProductInstanceId getProductInstanceId(int deviceId) {
        RegistrationData rd = deviceManager.getDeviceRegistration(
                deviceId);

        if (rd == null) {
            return null;
        }

        return getProductInstanceId(rd);
    }

    private ProductDescriptor getProductDescriptor(int deviceId) {
        final RegistrationData rd = deviceManager.getDeviceRegistration(
                deviceId);

        if (rd == null) {
            return null;
        }

        return getProductDescriptor(rd);
    }

    /**
     * Hands the connection the shared bridge factory, connection manager, RMI registry address and
     * socket settings, and sets this adapter as its ConnectionListener.
     */
    private void configureDeviceConnection(DeviceConnection deviceConnection) {
        deviceConnection.setJavameServicesBridgeFactory(jmeServicesBridgeFactory);
        deviceConnection.setDeviceConnectionManager(deviceConnectionManager);
        deviceConnection.setRmiRegistryAddress(rmiRegistryAddress);
        deviceConnection.setSocketConfiguration(socketConfiguration);
        deviceConnection.setListener(this);
    }

    private void verifyConnectedDevice(
            final OdtProductAddress productAddress,
            final ProductInstanceId expectedProductId,
            final ProductDescriptor expectedDescriptor)
            throws DeviceNotAvailableException {
        OdtDetectionResult odtDetectionResult;
        // Elapsed time is logged in the finally block, so it is reported for both successful and
        // failed handshakes.
        final long startTime = System.currentTimeMillis();

        try {
            odtDetectionResult =
                    odtDeviceDetector.executeOdtDetection(
                            productAddress, verificationConnectTimeout, null);
        } catch (final Exception ex) {
            LOGGER.trace("Failed to execute ODT detection for " +
                         productAddress.getDeviceAddress() + ":" +
                         productAddress.getPort() + "!",
                         ex);

            // Any detector failure, checked or unchecked, becomes DeviceNotAvailableException with
            // the original message; the cause is logged only at trace level.
            throw new DeviceNotAvailableException(ex.getMessage());
        } finally {
            final long ellapsed = System.currentTimeMillis() - startTime;

            LOGGER.debug("It took " + ellapsed +  "ms to check " +
                         productAddress.getDeviceAddress());
        }

        ProductInstanceId detectedProductId =
                odtDetectionResult.getProductInstanceId();
        ProductDescriptor detectedProductDescriptor =
                odtDetectionResult.getProductDescriptor();

        // A null expectation skips that check; e.g. with expected UUID null only the descriptor
        // has to match, while a differing UUID with a matching descriptor still fails.
        if ((expectedProductId != null &&
                !expectedProductId.equals(detectedProductId)) ||
                (expectedDescriptor != null &&
                !expectedDescriptor.equals(detectedProductDescriptor))) {
            throw new DeviceNotAvailableException(
                    "Different device connected to " +
                        productAddress.getDeviceAddress() + ":" +
                        productAddress.getPort());
        }
    }

    // Device registration utilities

    private static ProductInstanceId getProductInstanceId(
            final RegistrationData rd) {
        // Returns null when the property is missing, which callers treat as a device with no known
        // product id.
        final String productUUID = (String) rd.getProperty("PRODUCT_UUID");
        if (productUUID == null) {
            return null;
        }
        return new ProductInstanceId(productUUID);
    }

    private static ProductDescriptor getProductDescriptor(
            final RegistrationData rd) {
        final String productDescr =
                (String) rd.getProperty("PRODUCT_DESCR");

        if (productDescr == null) {
            return null;
        }

        return new ProductDescriptor(productDescr);
    }

    /**
     * Needs both DEVICE_ADDR and PRODUCT_PORT; e.g. port "1234" gives port 1234, while a missing
     * or non-numeric port gives null instead of an exception.
     */
    private static OdtProductAddress getProductAddress(RegistrationData rd) {
        String dev, port;
        if (((dev = (String) rd.getProperty(DEVICE_ADDR)) == null) ||
                ((port = (String) rd.getProperty("PRODUCT_PORT")) == null)) {
            return null;
        }

        int portNum;

        try {
            portNum = Integer.parseInt(port);
        } catch (final NumberFormatException nfe) {
            return null;
        }

        return new OdtProductAddress(new DeviceIpAddress(dev), portNum);
    }

    private static void setProductAddress(RegistrationData rd,
                                          OdtProductAddress productAddress) {
        // device address is ip address - we can cast
        rd.setProperty(DEVICE_ADDR,
                ((DeviceIpAddress) productAddress.getDeviceAddress()).getDeviceAddress());
        // The port is stored as a decimal string, the form getProductAddress parses back.
        rd.setProperty("PRODUCT_PORT",
                       Integer.toString(productAddress.getPort()));
    }

    /**
     * Detection events change only disconnected devices, so a device in connectedDevices keeps
     * CONNECTED until connectionStopped sets its next state.
     */
    private void setUnconnectedDeviceState(int deviceId, DeviceState state) {
        synchronized (connectedDevices) {
            if (!connectedDevices.containsKey(deviceId)) {
                deviceStateManager.setDeviceState(deviceId, state);
            }            
        }        
    }

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericdevice.GenericOdtDeviceAdapterMBean#stopEmulator(int)
     */
    public void stopEmulator(int deviceId) {
        // The connection is fetched under the lock but stopped outside it; an unknown id does
        // nothing.
        DeviceConnection conn = null;

        synchronized (connectedDevices) {
            conn = connectedDevices.get(deviceId);
        }

        if (conn != null) {
            conn.stop();
        }
    }

    /* (non-Javadoc)
     * @see com.sun.jme.toolkit.deviceadapter.genericdevice.GenericOdtDeviceAdapterMBean#isEmulatorRun(int)
     */
    public boolean isEmulatorRun(int deviceId) {
        // True whenever an entry exists, even for a connection that has died before
        // connectionStopped ran; connect uses checkConnection for a live test.
        boolean rc;
        synchronized (connectedDevices) {
            rc = connectedDevices.get(deviceId) != null;
        }
        return rc;
    }

    /**
     * Detection start, finish, success and progress reports need no action here.
     */
    public void notifyDetectionStarted() {}
    public void notifyDetectionFinished() {}
    public void reportSuccess(DeviceAddress da, VerbosityLevel verbosityLevel,
                              String successMsg, String methodName) {}
    public void reportProgress(DeviceAddress da, VerbosityLevel verbosityLevel,
                               String progressMsg, String methodName) {}

    /**
     * A failure for an address recorded by connect marks that device UNAVAILABLE and forgets the
     * address, so a second report for it does nothing; the connection entry itself stays in
     * connectedDevices.
     */
    public void reportFailure(DeviceAddress da, VerbosityLevel verbosityLevel,
                              String failureMsg, String methodName) {
        synchronized (connectedDevices) {
            Integer deviceId = deviceAddresses.get(da);
            if (deviceId != null) {
                deviceAddresses.remove(da);
                deviceStateManager.setDeviceState(
                        deviceId, DeviceState.UNAVAILABLE);
            }
        }
    }

    /**
     * Map key pairing a product instance id with the device's IP string, so the same product seen
     * at two IPs maps to two device ids.
     */
    private static class OdtProductInstanceId {

      private ProductInstanceId productInstanceId;
      private String deviceAddr;

      /**
       * Accepts only DeviceIpAddress; any other type, including null, throws
       * IllegalArgumentException.
       */
      private OdtProductInstanceId(final ProductInstanceId productInstanceId,
                                   final DeviceAddress deviceAddress) {
          this.productInstanceId = productInstanceId;

          if (deviceAddress instanceof DeviceIpAddress) {
            deviceAddr = ((DeviceIpAddress)deviceAddress).getDeviceAddress();
          } else {
              throw new IllegalArgumentException(
                  "argument not a DeviceIpAddress"
              );
          }
      }

      /**
       * Used by start with the stored address string, which may be null; a null product id throws
       * IllegalArgumentException.
       */
      private OdtProductInstanceId(final ProductInstanceId productInstanceId,
                                   final String deviceAddr) {
          this.productInstanceId = productInstanceId;
          this.deviceAddr = deviceAddr;
          if (productInstanceId == null) {
              throw new IllegalArgumentException("productInstanceId null");
          }
      }

      public ProductInstanceId getProductInstanceId() {
          return productInstanceId;
      }

      public String getDeviceAddr() {
          return deviceAddr;
      }

      @Override
      public boolean equals(Object obj) {
          // Equal when product ids are equal and addresses are equal strings or both null.
          if (this == obj) {
              return true;
          }

          if (!(obj instanceof OdtProductInstanceId)) {
              return false;
          }
          OdtProductInstanceId arg = (OdtProductInstanceId)obj;
          if (!productInstanceId.equals(arg.getProductInstanceId())) {
              return false;
          }

          if (deviceAddr == null) {
              return arg.getDeviceAddr() == null;
          } else {
              return deviceAddr.equals(arg.getDeviceAddr());
          }
      }

      @Override
      public int hashCode() {
          // Derived from both fields when an address is present and from the product id alone
          // otherwise, so keys equal by equals hash alike.
          int hash = productInstanceId.hashCode();
          if (deviceAddr != null) {
              hash += 73*hash + deviceAddr.hashCode()>>32;
          }
          return hash;
      }

      @Override
      public String toString() {
          // Formats as productId-address, or just the product id when no address is set.
          StringBuilder sb = new StringBuilder(productInstanceId.toString());
          if (deviceAddr != null) {
              sb.append('-');
              sb.append(deviceAddr);
          }
          return sb.toString();
      }
    }
}
