/*
 * Probes IP device addresses on a set of TCP ports for an ODT service reached through the remoting
 * layer. It caches one detection result per device-and-port and tells registered clients when a
 * product instance first appears or last disappears across all cached addresses. accept either
 * runs the full remote handshake or, for a cached hit, only reopens the socket; both paths end in
 * updateDetectionResult. That method changes the map under the object monitor, then notifies
 * clients while still holding notificationLock, so map changes and their callbacks stay in order.
 * The setters must run before detection, since the timeout, minimum version and managers are read
 * without checks.
 */
package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.NamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;
import com.sun.jme.remoting.Version;
import com.sun.jme.remoting.VersionProvider;
import com.sun.jme.services.productdesc.ProductDescription;
import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetector;
import com.sun.jme.toolkit.devicedetection.api.VerbosityLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public final class OdtDeviceDetector implements DeviceTypeDetector {
    private static final Logger LOGGER = Logger.getLogger(OdtDeviceDetector.class);

    private static final String REPORT_SRC = "ODT";

    /**
     * A null value marks a port whose handshake failed with CommException; non-forced probes skip
     * it. A failed connect removes the key instead, so that port is retried.
     */
    private final Map<OdtProductAddress, OdtDetectionResult> addressToDetectionResult = new HashMap<OdtProductAddress, OdtDetectionResult>();

    /**
     * Every IP address is probed on each of these ports; HashSet iteration order is unspecified.
     */
    private final Set<Integer> odtPortNumbers = new HashSet<Integer>();

    /**
     * Copy-on-write lets the notification and state-report loops iterate without locking while
     * clients are added or removed; adding the same client twice has no effect.
     */
    private final Set<OdtDetectorClient> odtDetectorClients = new CopyOnWriteArraySet<OdtDetectorClient>();

    /**
     * Always taken before the object monitor, in both remove and updateDetectionResult, so the two
     * never lock in opposite order and client callbacks are serialized.
     */
    private final Object notificationLock = new Object();

    /**
     * Milliseconds passed to Socket.connect; left at 0 it waits without limit.
     */
    private int connectTimeout;

    /**
     * Must be set before any detection, because compareTo is called on it unconditionally.
     */
    private Version minOdtVersion;

    private DeviceManager deviceManager;

    private DeviceStateManager deviceStateManager;

    public void addPortNumber(OdtProductPort port) {
        odtPortNumbers.add(port.getPortNumber());
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setMinOdtVersion(String version) {
        this.minOdtVersion = new Version(version);
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    public void addOdtDetectorClient(OdtDetectorClient client) {
        odtDetectorClients.add(client);
    }

    public void removeOdtDetectorClient(OdtDetectorClient client) {
        odtDetectorClients.remove(client);
    }

    /**
     * Returns true if any port produced or re-verified a product. Non-IP addresses are rejected
     * without probing.
     */
    public boolean accept(DeviceAddress deviceAddress, boolean forced, DetectionProcessListener listener) {
        if (!(deviceAddress instanceof DeviceIpAddress)) {
            return false;
        }
        boolean accept = false;
        for (Integer portNumber : odtPortNumbers) {
            OdtProductAddress address = new OdtProductAddress(deviceAddress, portNumber);
            OdtDetectionResult detectionResult = null;
            // The lock covers only the cache lookup; the network work below runs unlocked so slow
            // probes do not block other threads.
            synchronized (this) {
                // forced skips the cache, so every port gets a full handshake.
                if (!forced && addressToDetectionResult.containsKey(address)) {
                    // the port has been checked earlier
                    detectionResult = addressToDetectionResult.get(address);
                    // skip the detection if unsuccessful
                    if (detectionResult == null) {
                        // Key present with a null value means an earlier CommException, so the
                        // port is skipped and no timing is reported.
                        continue;
                    }
                }
            }
            long start = System.currentTimeMillis();
            if (detectionResult != null) {
                // no need to execute the detection algorithm on the port,
                // just verify the connection
                accept |= verifyCachedResult(detectionResult, listener);
            } else {
                // |= does not short-circuit, so every port is probed even after one succeeds.
                accept |= accept(address, listener);
            }
            long delay = System.currentTimeMillis() - start;
            // listener must be non-null here, unlike the public executeOdtDetection, which
            // tolerates null.
            listener.reportProgress(address.getDeviceAddress(), VerbosityLevel.HIGH, REPORT_SRC,
                    "It took " + delay + "ms to check port " + address.getPort());
        }
        return accept;
    }

    public void remove(DeviceAddress deviceAddress) {
        if (!(deviceAddress instanceof DeviceIpAddress)) {
            return;
        }
        // The whole removal runs under notificationLock so no updateDetectionResult callbacks
        // interleave with these removal notices.
        synchronized (notificationLock) {
            Set<ProductInstanceId> detectedProducts = new HashSet<ProductInstanceId>();
            synchronized (this) {
                // Drops every port entry for this device, collecting the product IDs found there.
                for (Iterator<Map.Entry<OdtProductAddress, OdtDetectionResult>> iter = addressToDetectionResult
                        .entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<OdtProductAddress, OdtDetectionResult> entry = iter.next();
                    if (entry.getKey().getDeviceAddress().equals(deviceAddress)) {
                        OdtDetectionResult detectionResult = entry.getValue();
                        if (detectionResult != null) {
                            detectedProducts.add(detectionResult.getProductInstanceId());
                        }
                        iter.remove();
                    }
                }
                // Keeps IDs still cached at another address. Example: product P seen on devices A
                // and B; remove(A) finds P on B, so clients get no removal notice.
                for (Map.Entry<OdtProductAddress, OdtDetectionResult> entry : addressToDetectionResult.entrySet()) {
                    OdtDetectionResult detectionResult = entry.getValue();
                    if (detectionResult != null) {
                        detectedProducts.remove(detectionResult.getProductInstanceId());
                    }
                }
            }
            for (ProductInstanceId id : detectedProducts) {
                LOGGER.debug("Removed product " + id);
                // Callbacks run after the object monitor is released but still under
                // notificationLock.
                notifyProductRemoved(id, deviceAddress);
            }
        }
    }

    /**
     * Invalidates the detection result for a particular address.
     *
     * @param address
     */
    public void invalidate(OdtProductAddress address) {
        // removeResult true deletes the key rather than storing a null marker, so the next
        // non-forced accept runs a full detection; clients are told only if this was the product's
        // last address.
        updateDetectionResult(address, null, true, null);
    }

    /**
     * Retrieves the latest known detection result for a particular product.
     *
     * @param productInstanceId
     * @return the latest known detection result for the product
     */
    public synchronized OdtDetectionResult getDetectionResult(ProductInstanceId productInstanceId) {
        // Returns the newest result across all addresses, or null if the product has none.
        return getLatestDetectionResult(productInstanceId);
    }

    /**
     * Retrieves the collection of unique product instance IDs which have valid detection results.
     *
     * @return the collection of detected products status
     */
    /**
     * The result at the address, or else the latest one of the product.
     */
    public synchronized OdtDetectionResult getDetectionResult(ProductInstanceId productInstanceId,
            OdtProductAddress productAddress) {
        OdtDetectionResult detectionResult = addressToDetectionResult.get(productAddress);
        // A result for a different product at this address is ignored, and the lookup falls back
        // to the product's newest result anywhere.
        if (detectionResult != null && detectionResult.getProductInstanceId().equals(productInstanceId)) {
            return detectionResult;
        }
        return getLatestDetectionResult(productInstanceId);
    }

    /**
     * A copy of the addresses where a product was detected, with their results.
     */
    public synchronized Map<OdtProductAddress, OdtDetectionResult> getAddressToDetectionResult() {
        Map<OdtProductAddress, OdtDetectionResult> detected = new HashMap<OdtProductAddress, OdtDetectionResult>();
        for (Map.Entry<OdtProductAddress, OdtDetectionResult> entry : addressToDetectionResult.entrySet()) {
            // Null markers for failed ports are left out, so callers see only successful
            // detections.
            if (entry.getValue() != null) {
                detected.put(entry.getKey(), entry.getValue());
            }
        }
        return detected;
    }

    public synchronized Collection<ProductInstanceId> getDetectedProducts() {
        // A set removes duplicates when one product answers on several ports or addresses.
        Set<ProductInstanceId> detectedProducts = new HashSet<ProductInstanceId>();
        for (Map.Entry<OdtProductAddress, OdtDetectionResult> entry : addressToDetectionResult.entrySet()) {
            OdtDetectionResult detectionResult = entry.getValue();
            if (detectionResult != null) {
                detectedProducts.add(detectionResult.getProductInstanceId());
            }
        }
        return detectedProducts;
    }

    /**
     * Executes the ODT on the specified product address.
     *
     * @param productAddress the address of the product to be checked for ODT data
     * @param timeout the connection timeout
     * @param listener the listener interested in the progress of the operation
     * @return the result of the ODT detection
     * @throws IOException
     * @throws CommException
     */
    public OdtDetectionResult executeOdtDetection(final OdtProductAddress productAddress, int timeout,
            DetectionProcessListener listener) throws IOException, CommException {
        // A connect failure propagates as IOException before any stream is created.
        Socket socket = openSocket(productAddress, timeout);
        try {
            InputStream inputStream = new BufferedInputStream(socket.getInputStream());
            final RemotingHandler rh;
            try {
                BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
                NamedObjectRegistry objectRegistry = constructNamedObjectRegistry();
                rh = RemotingHandler.createInstance(objectRegistry, inputStream, outputStream);
            } catch (IOException e) {
                // Closes the input stream when output-stream or handler creation fails; the outer
                // finally still closes the socket.
                inputStream.close();
                throw e;
            }
            (new Thread() {
                @Override
                public void run() {
                    rh.executeDispatchingLoop();
                }
            }).start();
            if (listener != null) {
                listener.reportProgress(productAddress.getDeviceAddress(), VerbosityLevel.HIGH, REPORT_SRC,
                        "Started remote calls dispatching loop");
            }
            try {
                return executeOdtDetection(productAddress, rh, listener);
            } finally {
                // Stops the loop whatever the outcome, before the outer finally closes the socket.
                rh.stopDispatchingLoop();
            }
        } finally {
            socket.close();
        }
    }

    private boolean accept(OdtProductAddress productAddress, DetectionProcessListener listener) {
        OdtDetectionResult detectionResult;
        try {
            // Uses the configured connectTimeout for the full handshake.
            detectionResult = executeOdtDetection(productAddress, connectTimeout, listener);
            String message = "Detected product " + detectionResult.getProductDescriptor() + ", ID "
                    + detectionResult.getProductInstanceId() + ", ODT " + detectionResult.getOdtVersion();
            listener.reportSuccess(productAddress.getDeviceAddress(), VerbosityLevel.MEDIUM, REPORT_SRC, message);
            updateDetectionResult(productAddress, detectionResult, false, listener);
            return true;
        } catch (CommException e) {
            listener.reportFailure(productAddress.getDeviceAddress(), VerbosityLevel.LOW, REPORT_SRC,
                    "Failed to communicate on port " + productAddress.getPort() + ": " + e.getMessage());
            // removeResult false stores a null marker, so later non-forced probes skip this port.
            updateDetectionResult(productAddress, null, false, listener);
            return false;
        } catch (IOException e) {
            listener.reportFailure(productAddress.getDeviceAddress(), VerbosityLevel.LOW, REPORT_SRC,
                    "Failed to connect to port " + productAddress.getPort() + ": " + e.getMessage());
            // removeResult true drops the entry entirely, so the next probe retries this port.
            updateDetectionResult(productAddress, null, true, listener);
            return false;
        }
    }

    /**
     * Checks only that the TCP port still accepts a connection; the remote handshake is not
     * repeated.
     */
    private boolean verifyCachedResult(OdtDetectionResult detectionResult, DetectionProcessListener listener) {
        OdtProductAddress productAddress = detectionResult.getProductAddress();
        try {
            // try to connect to the existing TCP port
            Socket socket = openSocket(productAddress, connectTimeout);
            socket.close();
            listener.reportSuccess(productAddress.getDeviceAddress(), VerbosityLevel.MEDIUM, REPORT_SRC,
                    "Successfully verified connection to port " + productAddress.getPort());
            // The result has the same product ID as the cached one, so updateDetectionResult sends
            // no notification and only reports device states at LOW.
            updateDetectionResult(productAddress, detectionResult, false, listener);
            return true;
        } catch (IOException e) {
            listener.reportFailure(productAddress.getDeviceAddress(), VerbosityLevel.LOW, REPORT_SRC,
                    "Failed to connect to port " + productAddress.getPort() + ": " + e.getMessage());
            // A failed connect drops the cached entry, which can trigger a removal notice if this
            // was the product's last address.
            updateDetectionResult(productAddress, null, true, listener);
            return false;
        }
    }

    private OdtDetectionResult executeOdtDetection(OdtProductAddress productAddress, RemotingHandler remotingHandler,
            DetectionProcessListener listener) throws CommException {
        DeviceAddress deviceAddress = productAddress.getDeviceAddress();
        // The version check is the first remote call; any CommException it throws reaches the
        // caller unchanged.
        remotingHandler.versionCheck();
        if (listener != null) {
            listener.reportSuccess(deviceAddress, VerbosityLevel.HIGH, REPORT_SRC,
                    "Remoting protocol and generator version check succeeded");
        }
        // The object names must match those registered in constructNamedObjectRegistry.
        VersionProvider versionProvider = (VersionProvider) remotingHandler
                .getRemoteObject("OdtVersion");
        Version odtVersion = versionProvider.getVersion();
        if (listener != null) {
            listener.reportProgress(deviceAddress, VerbosityLevel.HIGH, REPORT_SRC, "Received ODT version "
                    + odtVersion);
        }
        // Rejects the device when the configured minimum compares greater than the reported
        // version; the caller records the CommException as a null marker.
        if (minOdtVersion.compareTo(odtVersion) > 0) {
            throw new CommException("The device ODT version \"" + odtVersion + "\" is less than "
                    + "required \"" + minOdtVersion + "\"!");
        }
        if (listener != null) {
            listener.reportSuccess(deviceAddress, VerbosityLevel.HIGH, REPORT_SRC,
                    "Minimal ODT version check succeeded");
        }
        ProductDescription productDescription = (ProductDescription) remotingHandler
                .getRemoteObject("OdtProductDescription");
        if (listener != null) {
            listener.reportProgress(deviceAddress, VerbosityLevel.HIGH, REPORT_SRC, "Received product description: "
                    + "product " + productDescription.getDescriptor() + ", ID "
                    + productDescription.getInstanceId());
        }
        // The completion time stamped here is what getLatestDetectionResult compares.
        return new OdtDetectionResult(System.currentTimeMillis(), productDescription.getInstanceId(),
                productDescription.getDescriptor(), odtVersion, productAddress);
    }

    /**
     * A fresh registry is built for every connection.
     */
    private NamedObjectRegistry constructNamedObjectRegistry() {
        DefaultNamedObjectRegistry objectRegistry = new DefaultNamedObjectRegistry();
        objectRegistry.registerObjectStubClass("OdtVersion", VersionProvider.class);
        objectRegistry.registerObjectStubClass("OdtProductDescription",
                ProductDescription.class);
        return objectRegistry;
    }

    /**
     * Updates the detection result for a particular product address.
     *
     * @param productAddress
     * @param detectionResult
     * @param removeResult
     * @param listener
     */
    private void updateDetectionResult(OdtProductAddress productAddress, OdtDetectionResult detectionResult,
            boolean removeResult, DetectionProcessListener listener) {
        // removeResult overrides any result passed in, so the key is deleted rather than updated.
        if (removeResult) {
            detectionResult = null;
        }
        boolean productRemoved;
        boolean productDetected;
        OdtDetectionResult oldDetectionResult;
        synchronized (notificationLock) {
            synchronized (this) {
                oldDetectionResult = addressToDetectionResult.get(productAddress);
                // Only a change counts: either side null or a different product ID. A same-ID
                // result leaves the old entry in place, including its older timestamp.
                if ((oldDetectionResult == null) || (detectionResult == null)
                        || (!oldDetectionResult.getProductInstanceId().equals(detectionResult.getProductInstanceId()))) {
                    // Computed before the map changes, so it is true only if no other address
                    // already held this product.
                    productDetected = (detectionResult != null)
                            && (!hasDetectionResult(detectionResult.getProductInstanceId()));
                    // With removeResult false and a null result this stores a null marker instead
                    // of deleting the key.
                    if (removeResult) {
                        addressToDetectionResult.remove(productAddress);
                    } else {
                        addressToDetectionResult.put(productAddress, detectionResult);
                    }
                    // Computed after the map changes. Example: port 1 held P and now holds Q, so P
                    // counts as removed only if it is cached nowhere else.
                    productRemoved = (oldDetectionResult != null)
                            && (!hasDetectionResult(oldDetectionResult.getProductInstanceId()));
                } else {
                    productDetected = false;
                    productRemoved = false;
                    // Clearing it stops the unchanged old result from being reported a second time
                    // below.
                    oldDetectionResult = null;
                }
            }
            // Removal is announced before detection. Both run outside the object monitor, so
            // callbacks may call the synchronized getters.
            if (productRemoved) {
                notifyProductRemoved(oldDetectionResult.getProductInstanceId(),
                        oldDetectionResult.getProductAddress().getDeviceAddress());
            }
            if (productDetected) {
                notifyProductDetected(detectionResult.getProductInstanceId(), detectionResult.getProductDescriptor(),
                        productAddress);
            }
            if (listener != null) {
                // The replaced result's devices are reported at MEDIUM verbosity, the new one's at
                // LOW.
                if (oldDetectionResult != null) {
                    reportDeviceStates(oldDetectionResult, listener, VerbosityLevel.MEDIUM);
                }
                if (detectionResult != null) {
                    reportDeviceStates(detectionResult, listener, VerbosityLevel.LOW);
                }
            }
        }
    }

    private void notifyProductDetected(ProductInstanceId productInstanceId, ProductDescriptor productDescriptor,
            OdtProductAddress productAddress) {
        // The copy-on-write set lets this loop run while clients are added or removed.
        for (OdtDetectorClient client : odtDetectorClients) {
            client.productDetected(productInstanceId, productDescriptor, productAddress);
        }
    }

    private void notifyProductRemoved(ProductInstanceId productInstanceId, DeviceAddress deviceAddress) {
        for (OdtDetectorClient client : odtDetectorClients) {
            client.productRemoved(productInstanceId, deviceAddress);
        }
    }

    /**
     * Callers must hold the object monitor, since the map is a plain HashMap. With >=, ties go to
     * whichever entry is iterated last.
     */
    private OdtDetectionResult getLatestDetectionResult(ProductInstanceId productInstanceId) {
        OdtDetectionResult latestDetectionResult = null;
        long latestDetectionTimestamp = 0;
        for (Map.Entry<OdtProductAddress, OdtDetectionResult> entry : addressToDetectionResult.entrySet()) {
            OdtDetectionResult detectionResult = entry.getValue();
            if (detectionResult != null && detectionResult.getProductInstanceId().equals(productInstanceId)
                    && detectionResult.getTimestamp() >= latestDetectionTimestamp) {
                latestDetectionResult = detectionResult;
                latestDetectionTimestamp = detectionResult.getTimestamp();
            }
        }
        return latestDetectionResult;
    }

    private boolean hasDetectionResult(ProductInstanceId productInstanceId) {
        // True while any address, on any port, still holds a non-null result for the product.
        return (getLatestDetectionResult(productInstanceId) != null);
    }

    private Socket openSocket(OdtProductAddress productAddress, int timeout) throws IOException {
        // The address must wrap a DeviceIpAddress, or this cast throws ClassCastException.
        DeviceIpAddress deviceIpAddress = (DeviceIpAddress) productAddress.getDeviceAddress();
        InetSocketAddress socketAddress = new InetSocketAddress(deviceIpAddress.getDeviceAddress(), productAddress
                .getPort());
        Socket socket = new Socket();
        // timeout is in milliseconds; zero waits without limit, per Socket.connect.
        socket.connect(socketAddress, timeout);
        return socket;
    }

    private void reportDeviceStates(OdtDetectionResult detectionResult, DetectionProcessListener listener,
            VerbosityLevel verbosityLevel) {
        DeviceAddress deviceAddress = detectionResult.getProductAddress().getDeviceAddress();
        ProductInstanceId productInstanceId = detectionResult.getProductInstanceId();
        // Stays true only if no client returned a device ID; the product is then reported as not
        // supported.
        boolean supportedCurrently = true;
        for (OdtDetectorClient client : odtDetectorClients) {
            int deviceId = client.getAssignedDeviceId(productInstanceId, deviceAddress);
            // -1 means this client assigned no device to the product.
            if (deviceId == -1) {
                continue;
            }
            // deviceStateManager must be set before any state report.
            DeviceState deviceState = deviceStateManager.getDeviceState(deviceId);
            String deviceName = getDeviceName(deviceId);
            supportedCurrently = false;
            if (deviceState.isAvailable()) {
                listener.reportSuccess(deviceAddress, verbosityLevel, REPORT_SRC, deviceName + " is available");
            } else {
                listener.reportFailure(deviceAddress, verbosityLevel, REPORT_SRC, deviceName + " is unavailable");
            }
        }
        if (supportedCurrently) {
            listener.reportFailure(deviceAddress, verbosityLevel, REPORT_SRC, "Product "
                    + detectionResult.getProductDescriptor() + " not supported currently");
        }
    }

    private String getDeviceName(int deviceId) {
        String deviceName = null;
        // deviceManager must be set before any state report.
        RegistrationData registrationData = deviceManager.getDeviceRegistration(deviceId);
        if (registrationData != null) {
            deviceName = registrationData.getName();
        }
        if (deviceName == null) {
            // Used both when no registration exists and when the registration has no name.
            deviceName = "<unknown>";
        }
        return deviceName;
    }
}
