package com.sun.jme.toolkit.deviceadapter.genericdevice;

import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceNotAvailableException;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.devicedetection.odt.OdtDetectionListener;
import com.sun.jme.toolkit.devicedetection.odt.OdtDetectionResult;
import com.sun.jme.toolkit.devicedetection.odt.OdtDeviceDetector;
import com.sun.jme.toolkit.devicedetection.odt.OdtProductAddress;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.util.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of the generic on-device test (ODT) device adapter
 * MBean interface.
 */
public class GenericOdtDeviceAdapter implements GenericOdtDeviceAdapterMBean,
        DeviceConnectionListener, OdtDetectionListener {

    /** Logger */
    private static final Logger logger =
            Logger.getLogger(GenericOdtDeviceAdapter.class);

    /** Map of connected devices to their ids */
    private final Map<Integer, DeviceConnection> connectedDevices =
            new HashMap<Integer, DeviceConnection>();

    /**
     * Map of parameters to their product descriptors for all products
     * assigned to this device adapter
     */
    private final Map<ProductDescriptor, ProductParams> productsParams =
            new HashMap<ProductDescriptor, ProductParams>();

    /**
     * Map of product IDs to device IDs for all registered products, including
     * those which are currently not present in/connected to TCK.
     */
    private final Map<ProductInstanceId, Integer> productIdToDeviceId =
            new HashMap<ProductInstanceId, Integer>();

    /** Global lock used to interact with ODT device detector */
    private final Object deviceDetectionLock = new Object();

    /** Device manager */
    private DeviceManager deviceManager;

    /** Device state manager */
    private DeviceStateManager deviceStateManager;

    /** Device connection manager */
    private DeviceConnectionManager deviceConnectionManager;

    /** On-device test device detector */
    private OdtDeviceDetector odtDeviceDetector;

    /** Logical name of this device adapter */
    private String adapterName;

    /** <code>True</code> if this device adapter has been stopped */
    private boolean stopped;

    /** Bridge factory for Javame services */
    private JavameServicesBridgeFactory jmeServicesBridgeFactory;

    /** Name of the host at which the RMI registry is running at on TCK side */
    private String rmiRegistryHost;
    /** Port number at which the RMI registry is running on TCK side */
    private int rmiRegistryPort;

    /** Remoting port number. */
    private int remotingPortNumber;

    /**
     * Sets name of the host at which the RMI registry is running at on
     * TCK side.
     *
     * @param rmiRegistryHost host name
     */
    public final void setRmiRegistryHost(String rmiRegistryHost) {
        this.rmiRegistryHost = rmiRegistryHost;
    }

    /**
     * Sets port number at which the RMI registry on TCK side is listening on.
     *
     * @param rmiRegistryPort port number
     */
    public final void setRmiRegistryPort(int rmiRegistryPort) {
        this.rmiRegistryPort = rmiRegistryPort;
    }

    /**
     * Sets remoting port number on TCK side.
     *
     * @param remotingPortNumber port number
     */
    public final void setRemotingPortNumber(int remotingPortNumber) {
        this.remotingPortNumber = remotingPortNumber;
    }

    /**
     * Injection method.
     *
     * @param deviceManager device manager
     */
    public final void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Injection method.
     *
     * @param deviceStateManager device state manager
     */
    public final void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    /**
     * Injection method.
     *
     * @param deviceConnectionManager connection manager
     */
    public void setDeviceConnectionManager(
            DeviceConnectionManager deviceConnectionManager) {

        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Injection method.
     *
     * @param odtDeviceDetector odt device detector
     */
    public void setOdtDeviceDetector(
            OdtDeviceDetector odtDeviceDetector) {

        this.odtDeviceDetector = odtDeviceDetector;
    }

    /**
     * Injects factory of Javame services bridges.
     *
     * @param jmeServicesBridgeFactory factory
     */
    public final void setJmeServicesBridgeFactory(
            JavameServicesBridgeFactory jmeServicesBridgeFactory) {

        this.jmeServicesBridgeFactory = jmeServicesBridgeFactory;
    }

    // MBean managed methods
    /**
     * Adds parameters for a single product assigned to this device adapter.
     *
     * @param productParams product parameters
     */
    public final void addProductParams(ProductParams productParams) {

        productsParams.put(
                productParams.getProductDescriptor(), productParams);
    }

    /**
     * Gets device adapter name.
     *
     * @return device adapter name
     */
    public final String getName() {
        return adapterName;
    }

    /**
     * Sets device adapter name.
     *
     * @param name device adapter name
     */
    public final void setName(String name) {
        this.adapterName = name;
    }

    /**
     * Starts device adapter.
     *
     */
    public void start() {

        // Every device already registered under this adapter name is mapped back to its product.
        // It starts out UNAVAILABLE until the detector reports that product.
        for (int deviceId : deviceManager.getDeviceIds(adapterName)) {

            ProductInstanceId productId = getProductInstanceId(deviceId);

            if (productId != null) {
                productIdToDeviceId.put(productId, deviceId);

                // Assume all products which are not yet present in TCK are
                // unavailable
                deviceStateManager.setDeviceState(
                        deviceId, DeviceState.UNAVAILABLE);
            }
        }

        // Boot class paths are resolved once, at start. Parameters added after this point keep an
        // unresolved path.
        for (ProductParams productParams : productsParams.values()) {

            DeviceProperties props = productParams.getDeviceProperties();
            props.setBootClassPathAsArray(
                    createBootClassPath(props.getBootClassPath()));
        }

        // Register for the detector events
        synchronized (deviceDetectionLock) {
            // The listener is registered and the current results are replayed under
            // deviceDetectionLock. A detection event arriving meanwhile waits for the replay, and
            // a product reported by both paths is handled twice without harm, since
            // productDetectedImpl looks up existing ids.
            odtDeviceDetector.addOdtDetectionListener(this);

            OdtDetectionResult[] results = odtDeviceDetector.getDetectionResults();
            for (int i = 0; i < results.length; i++) {
                OdtDetectionResult result = results[i];
                productDetectedImpl(result);
            }
        }
    }

    /**
     * Stops all currently connected device services and unregisters this
     * adapter from the device detector.
     */
    public void stop() {

        // The listener is removed first so no new detections arrive while connections are being
        // stopped.
        odtDeviceDetector.removeOdtDetectionListener(this);

        // NOTE: Device connection objects are not removed from
        // internal collection here.

        synchronized (this) {
            // The flag is set under this object's monitor, the same one connect() holds. A connect
            // in progress therefore finishes first, and later connects fail.
            stopped = true;
        }

        DeviceConnection[] connections;

        synchronized (connectedDevices) {
            // The connections are stopped from a copy, because connectionStopped removes entries
            // from connectedDevices.
            connections = getCurrentConnections();
        }

        for (int i = 0; i < connections.length; i++) {
            DeviceConnection connection = connections[i];
            connection.stop();
        }

        if (logger.isDebugEnabled()) {
            synchronized (connectedDevices) {
                // The count covers connections for which connectionStopped has not yet run.
                logger.debug(connectedDevices.size() +
                        " device connections" + " remained open.");
            }
        }
    }

    /**
     * Attempts to establish connection with the device specified
     * by the ID parameter and to start device service on it.
     *
     * @param id device ID
     * @param hostAddress host address or name
     * @throws DeviceNotAvailableException if connection attempt  to device
     *      has failed.
     */
    public final synchronized void connect(int id, String[] hostAddress)
            throws DeviceNotAvailableException {

        if (stopped) {
            throw new DeviceNotAvailableException(
                    "Device adapter has been stopped!");
        }

        synchronized (connectedDevices) {
            // A repeated connect for a device that is already connected returns without any
            // change.
            if (connectedDevices.containsKey(id)) {
                return;
            }
        }

        // These checks run in order: registered, currently detected, and assigned to this adapter.
        // Each has its own message.
        ProductInstanceId productId = getProductInstanceId(id);
        if (productId == null) {
            throw new DeviceNotAvailableException(
                    "Device " + id + " not registered!");
        }

        OdtDetectionResult productInfo =
                odtDeviceDetector.getDetectionResult(productId);

        if (productInfo == null) {
            throw new DeviceNotAvailableException(
                    "Device " + id + " not accessible!");
        }

        ProductParams productParams =
                productsParams.get(productInfo.getProductDescriptor());

        if (productParams == null) {
            throw new DeviceNotAvailableException(
                    "Device " + id + " not assigned to this adapter!");
        }

        DeviceConnection connection = createDeviceConnection(
                id, productId, productInfo.getProductAddress(), productParams);

        // NOTE: All properties of connection have to be set prior to
        // calling its start() and stop() methods

        connection.setJavameServicesBridgeFactory(jmeServicesBridgeFactory);
        connection.setDeviceConnectionManager(deviceConnectionManager);
        connection.setRmiRegistryHost(rmiRegistryHost);
        connection.setRmiRegistryPort(rmiRegistryPort);

        connection.setListener(this);

        // Connect to the device in order to be able to interract with it

        try {
            // Start and insert happen under the map lock, so setUnconnectedDeviceState cannot
            // overwrite the state of a device that is connecting. A connection enters the map only
            // after start() succeeds.
            synchronized (connectedDevices) {
                connection.start();
                connectedDevices.put(id, connection);
            }
            deviceStateManager.setDeviceState(id, DeviceState.CONNECTED);
        } catch (DeviceNotAvailableException e) {
            // Keep tracking host address for this product, it may become
            // accessible if the product is connected back again.
            odtDeviceDetector.invalidate(productId);
            throw e;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device " + id + " established:" +
                    " stdout port = " + connection.getStdoutPortNumber() +
                    ", stderr port = " + connection.getStderrPortNumber() +
                    ", jdwp port = " + connection.getJdwpPortNumber() + ".");
        }
    }

    /**
     * Reports that the connection to the device has stopped.
     *
     * @param connection device connection
     */
    public void connectionStopped(DeviceConnection connection) {

        int deviceId = connection.getDeviceId();

        synchronized (connectedDevices) {
            // The device is removed from the map first, so later detector events can set its state
            // again.
            connectedDevices.remove(deviceId);
        }

        // Keep tracking host address for this product, it may become
        // accessible if the product is connected back again.
        odtDeviceDetector.invalidate(connection.getProductId());

        if (logger.isDebugEnabled()) {
            logger.debug("Connection to device " + deviceId + " removed" +
                    " from the adapter.");
        }
    }

    /**
     * Gets all valued device properties
     *
     * @param deviceId device ID
     *
     * @return device properties
     * @throws IllegalArgumentException if the device ID is not recognized
     * @throws IllegalStateException if the product of the device has no
     *      configuration
     */
    public DeviceProperties getDeviceProperties(int deviceId) {

        // An unregistered device fails with IllegalArgumentException. A registered device whose
        // product has no parameters fails with IllegalStateException.
        ProductDescriptor pd = getProductDescriptor(deviceId);
        if (pd == null) {
            throw new IllegalArgumentException("Unknown device " +
                    deviceId + "!");
        }

        ProductParams params = productsParams.get(pd);
        if (params == null) {
            throw new IllegalStateException("Missing configuration for " +
                    pd + "!");
        }

        return params.getDeviceProperties();
    }

    // Methods defined by <code>OdtDetectionListener</code>

    /**
     * Indicates that specified product has been detected.
     *
     * @param resultInfo ODT product information
     */
    public void productDetected(OdtDetectionResult resultInfo) {
        synchronized (deviceDetectionLock) {
            productDetectedImpl(resultInfo);
        }
    }

    /**
     * Indicates that specified product has been removed from the list
     * of products which has been detected earlier.
     *
     * @param productInfo ODT product information
     */
    public void productRemoved(OdtDetectionResult productInfo) {
        synchronized (deviceDetectionLock) {
            productRemovedImpl(productInfo);
        }
    }

    // Protected methods

    /**
     * Creates device connection for this adapter.
     *
     * @param deviceId device ID
     * @param productId product ID
     * @param productAddress product address
     * @param productParams product parameters
     * @return device conection
     */
    protected DeviceConnection createDeviceConnection(
            int deviceId, ProductInstanceId productId,
            OdtProductAddress productAddress, ProductParams productParams) {

        // Subclasses can override this to supply their own DeviceConnection.
        return new DeviceConnection(
                deviceId, productId, productAddress, productParams);
    }

    // Private utility methods

    private DeviceConnection[] getCurrentConnections() {

        // The caller must hold the connectedDevices lock.
        Collection connections = connectedDevices.values();
        DeviceConnection[] ret = new DeviceConnection[connections.size()];
        connections.toArray(ret);
        return ret;
    }

    /**
     * Only names that match the file name of an API file are kept, and names without a matching
     * file are dropped. The result follows the order of the API file list, not the configured
     * order, and a name listed twice appears twice. Separators become '/', so C:\lib\a.jar becomes
     * "C:/lib/a.jar".
     */
    private String[] createBootClassPath(String[] bootClasspathNames) {

        File[] apiFiles = FileUtils.getAPIFiles();

        List files = new ArrayList();

        for (int i = 0; i < apiFiles.length; i++) {
            String apiFileName = apiFiles[i].getName();

            for (int j = 0; j < bootClasspathNames.length; j++) {
                if (apiFileName.equals(bootClasspathNames[j])) {
                    String file = apiFiles[i].getAbsolutePath().
                            replace(File.separatorChar, '/');
                    
                    files.add(file);
                }
            }
        }

        return (String[]) files.toArray(new String[files.size()]);
    }

    private void productDetectedImpl(OdtDetectionResult resultInfo) {

        ProductDescriptor productDescriptor = resultInfo.getProductDescriptor();
        ProductParams params = productsParams.get(productDescriptor);
        // Products whose descriptor has no parameters in this adapter are ignored.
        if (params == null) {
            return;
        }

        ProductInstanceId productId = resultInfo.getProductInstanceId();

        Integer dId = (Integer) productIdToDeviceId.get(productId);
        // A known product is only marked AVAILABLE, and only if it is not connected. An unknown
        // product is registered once, and its device id stays in productIdToDeviceId from then on.
        if (dId != null) {
            setUnconnectedDeviceState(dId.intValue(), DeviceState.AVAILABLE);
        } else {
            String deviceName = constructDeviceName(params.getProductName());

            RegistrationData regData =
                    new RegistrationData(deviceName, adapterName);

            // These two properties are read back by getProductInstanceId and getProductDescriptor.
            regData.setProperty("PRODUCT_UUID", productId.toString());
            regData.setProperty("PRODUCT_DESCR", productDescriptor.toString());

            int deviceId = deviceManager.allocateDeviceId(regData);

            productIdToDeviceId.put(productId, deviceId);

            deviceStateManager.setDeviceState(deviceId, DeviceState.AVAILABLE);
        }
    }

    private void productRemovedImpl(OdtDetectionResult resultInfo) {

        ProductInstanceId productId = resultInfo.getProductInstanceId();

        Integer dId = (Integer) productIdToDeviceId.get(productId);
        // A product that was never registered is ignored. The device id mapping is kept after
        // removal, so the same product reuses its id when it is detected again.
        if (dId != null) {
            setUnconnectedDeviceState(dId.intValue(), DeviceState.UNAVAILABLE);
        }
    }

    /**
     * This appends the first free number, for example "Phone" becomes "Phone1", or "Phone2" if
     * "Phone1" is taken. The caller holds deviceDetectionLock, so two detections in this adapter
     * cannot pick the same name at once.
     */
    private String constructDeviceName(String deviceName) {

        StringBuilder sb = new StringBuilder(deviceName);

        int seed = 1;
        do {
            // setLength cuts off the previous numeric suffix before the next one is tried.
            sb.setLength(deviceName.length());
            sb.append(seed++);
        } while (deviceManager.lookupDeviceId(sb.toString()) != -1);

        return sb.toString();
    }

    private ProductInstanceId getProductInstanceId(int deviceId) {

        RegistrationData regData = deviceManager.getDeviceRegistration(deviceId);
        if (regData == null) {
            // null means the device id has no registration.
            return null;
        }

        String productInstanceIdStr = (String)
                regData.getProperty("PRODUCT_UUID");

        return new ProductInstanceId(productInstanceIdStr);
    }

    private ProductDescriptor getProductDescriptor(int deviceId) {

        RegistrationData regData = deviceManager.getDeviceRegistration(deviceId);
        if (regData == null) {
            return null;
        }

        String productDescrStr = (String)
                regData.getProperty("PRODUCT_DESCR");

        return new ProductDescriptor(productDescrStr);
    }

    private void setUnconnectedDeviceState(int deviceId, DeviceState state) {

        // Only effective if this device is not connected

        synchronized (connectedDevices) {
            // A connected device keeps the CONNECTED state, and detector events do not change it.
            if (!connectedDevices.containsKey(deviceId)) {
                deviceStateManager.setDeviceState(deviceId, state);
            }
        }
    }
}
