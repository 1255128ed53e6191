/*
 * Probes IP devices for ODT support by opening a TCP connection to each registered port, running a
 * remoting handshake that reads the remote ODT version and product description, and caching the
 * outcome for each device and port. Two maps hold the cache: one keyed by device address plus
 * port, and one keyed by product instance id that holds only successful results. accept fills the
 * cache, remove and invalidate drop entries, and each change is reported to the registered
 * OdtDetectionListeners. Map updates run under the instance monitor, while notificationLock is
 * held around both the update and its listener calls, so notifications for successive changes
 * arrive in the order the changes were made. Ports, the timeout and the minimum version must be
 * set up before accept runs.
 */
package com.sun.jme.toolkit.devicedetection.odt;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.NamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;
import com.sun.jme.remoting.Version;
import com.sun.jme.remoting.VersionProvider;
import com.sun.jme.services.productdesc.ProductDescription;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetectionListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceTypeDetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Implement a {@link DeviceTypeDetector} that checks whether a device
 * supports ODT or not.
 *
 */
public final class OdtDeviceDetector implements DeviceTypeDetector {

    private final static Logger LOGGER =
        Logger.getLogger(OdtDeviceDetector.class);

    /**
     * A key present with a null value records a port that connected but failed the handshake or
     * version check, so a non-forced accept skips it without reconnecting.
     */
    private final Map<OdtProductAddress, OdtDetectionResult> addressToDetectionResult =
        new HashMap<OdtProductAddress, OdtDetectionResult>();
    /**
     * Index over the non-null values of addressToDetectionResult; every writer updates both maps
     * inside the same synchronized(this) block so they stay consistent.
     */
    private final Map<ProductInstanceId, OdtDetectionResult> productIdToDetectionResult =
        new HashMap<ProductInstanceId, OdtDetectionResult>();
    /**
     * A plain HashSet that accept iterates without a lock, so ports should be added before probing
     * starts.
     */
    private final Set<Integer > odtPortNumbers = new HashSet<Integer>();
    /**
     * CopyOnWriteArraySet lets listeners be added or removed while the notify loops iterate over a
     * snapshot, and it ignores duplicate registrations.
     */
    private final Set<OdtDetectionListener> odtDetectionListeners =
        new CopyOnWriteArraySet<OdtDetectionListener>();
    /**
     * Always taken before the instance monitor, so listener callbacks run without holding that
     * monitor and the notifications of two changes never interleave.
     */
    private final Object notificationLock = new Object();

    /**
     * Milliseconds passed to Socket.connect, where zero, the default here, means wait with no
     * limit.
     */
    private int connectTimeout;
    private Version minOdtVersion;


    /**
     * Adds a possible port number that an ODT-supporting product listens to.
     */
    public void addPortNumber(OdtProductPort port) {
        // Duplicate ports collapse in the set, so each port is probed once per accept call.
        odtPortNumbers.add(port.getPortNumber());
    }

    /**
     * Sets the connection timeout limit. Please refer the
     * <code>java.net.Socket.connect(SocketAddress endpoint, int timeout)</code>
     * method for the detail.
     */
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /**
     * Sets the minimum ODT version that a detected ODT-supporting product
     * must support.
     */
    public void setMinOdtVersion(String minOdtVersion) {
        this.minOdtVersion = new Version(minOdtVersion);
    }

    /**
     * Adds a listener that monitors the arrival and removal of
     * ODT-supporting products.
     */
    public void addOdtDetectionListener(OdtDetectionListener listener) {
        odtDetectionListeners.add(listener);
    }

    /**
     * Removes a listener that monitors the arrival and removal of
     * ODT-supporting products.
     */
    public void removeOdtDetectionListener(OdtDetectionListener listener) {
        odtDetectionListeners.remove(listener);
    }


    //----------------------------
    // DeviceTypeDetector methods
    //----------------------------

    /**
     * {@inheritDoc}
     *
     * Every known ODT port of the device is checked; unless a check is
     * forced, cached results are reused for ports already checked.
     */
    public boolean accept(DeviceAddress address,
                          boolean forceCheck,
                          DeviceTypeDetectionListener listener) {
        // Only IP addresses can be probed over a socket, so any other address kind is reported as
        // not ODT.
        if (!(address instanceof DeviceIpAddress)) return false;

        boolean result = false;
        // Results are ORed across ports: with one port cached as null and another probing
        // successfully, the outcome is false | true = true.
        for (Integer portNumber : odtPortNumbers) {
            OdtProductAddress key = new OdtProductAddress(address, portNumber);
            // Only the cache lookup is locked; the network probe below runs unlocked, so a slow
            // connect does not block other callers.
            synchronized (this) {
                if (!forceCheck && addressToDetectionResult.containsKey(key)) {
                    // A cached null still skips the probe but counts as not ODT.
                    result |= addressToDetectionResult.get(key)!=null;
                    continue;
                }
            }
            long startTime = System.currentTimeMillis();
            try {
                // An IOException such as a refused connection or a timeout leaves the cache
                // untouched, so the port is probed again on the next accept; only a protocol
                // failure caches null.
                result |= accept(key, listener);
            } catch (IOException ignored) {
            } finally {
                long endTime = System.currentTimeMillis();
                LOGGER.trace("It took " + (endTime-startTime) +
                             "ms to check " + address);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void remove(DeviceAddress address) {
        if (!(address instanceof DeviceIpAddress)) return;

        // Lock order is notificationLock first, then this, matching invalidate and
        // replaceDetectionResult.
        synchronized (notificationLock) {
            // Results are collected under the monitor and reported only after it is released.
            List<OdtDetectionResult> removed = new ArrayList<OdtDetectionResult>();
            synchronized (this) {
                Iterator<Map.Entry<OdtProductAddress, OdtDetectionResult>> iter =
                    addressToDetectionResult.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<OdtProductAddress, OdtDetectionResult> entry = iter.next();
                    DeviceAddress odtProductAddress =
                        entry.getKey().getDeviceAddress();
                    // Drops the entries for every port of the device; null entries are removed too
                    // but produce no notification.
                    if (odtProductAddress.equals(address)) {
                        OdtDetectionResult result = entry.getValue();
                        if (result != null) {
                            removed.add(result);
                            productIdToDetectionResult.remove(result.getProductInstanceId());
                        }
                        iter.remove();
                    }
                }
            }

            for (OdtDetectionResult result : removed) {
                LOGGER.debug("Removed product "+result.getProductInstanceId());
                notifyProductRemoved(result);
            }
        }
    }

    /**
     * Invalidates the detection result of an ODT-supporting product
     * identified by the given {@code ProductInstanceId}.
     */
    public void invalidate(ProductInstanceId productInstanceId) {
       synchronized (notificationLock) {
            OdtDetectionResult result;
            synchronized (this) {
                // An unknown id has nothing cached, so the method returns without notifying
                // anyone.
                result = productIdToDetectionResult.get(productInstanceId);
                if (result != null) {
                    // The address entry is removed outright rather than set to null, so the next
                    // accept probes that port again.
                    addressToDetectionResult.remove(result.getProductAddress());
                    productIdToDetectionResult.remove(productInstanceId);
                } else {
                    return;
                }
            }
            notifyProductRemoved(result);
        }
    }

    /**
     * Gets the detection result of an ODT-supporting product identified by
     * the given {@code ProductInstanceId}.
     */
    public synchronized OdtDetectionResult getDetectionResult(
        ProductInstanceId productInstanceId) {
        return productIdToDetectionResult.get(productInstanceId);
    }

    /**
     * Gets all the detection result of detected ODT-supporting products.
     */
    public synchronized OdtDetectionResult[] getDetectionResults() {
        // The array is sized exactly, so toArray fills and returns this same array.
        OdtDetectionResult[] resultArray =
            new OdtDetectionResult[productIdToDetectionResult.size()];
        return productIdToDetectionResult.values().toArray(resultArray);
    }


    //---------------
    // Inner methods
    //---------------

    /**
     * Determines whether a specific device is ODT-capable.
     * The detection result is recorded and the ODT detection listeners
     * are notified of any change.
     */
    private boolean accept(OdtProductAddress odtProductAddress,
                           DeviceTypeDetectionListener listener)
        throws IOException {

        DeviceIpAddress ipAddress =
            (DeviceIpAddress)odtProductAddress.getDeviceAddress();
        InetSocketAddress socketAddress =
            new InetSocketAddress(ipAddress.getDeviceAddress(),
                                  odtProductAddress.getPort());
        Socket socket = new Socket();
        // A failed connect throws IOException straight to the caller, before the try blocks below.
        socket.connect(socketAddress, connectTimeout);

        try {
            InputStream input = socket.getInputStream();
            try {
                OutputStream output = socket.getOutputStream();

                // The handler reads replies on its own thread while executeOdtDetection sends
                // requests from this one.
                final RemotingHandler remotingHandler = 
                    RemotingHandler.createInstance(constructNamedObjectRegistry(), input, output);
                // One dispatch thread per probe; it is told to stop in the finally block below.
                new Thread() {
                    @Override
                    public void run() {
                        remotingHandler.executeDispatchingLoop();
                    }
                }.start();

                try {
                    OdtDetectionResult detectionResult =
                        executeOdtDetection(odtProductAddress, remotingHandler);
                    LOGGER.debug("Detected ODT device: ODT version " +
                                 detectionResult.getOdtVersion() +
                                 ", Product " +
                                 detectionResult.getProductDescriptor() +
                                 ", Product Instance ID " +
                                 detectionResult.getProductInstanceId());
                    replaceDetectionResult(odtProductAddress, detectionResult);
                    return true;
                } catch (CommException e) {
                    replaceDetectionResult(odtProductAddress, null);
                    return false;
                } finally {
                    // Runs on every exit path, before the socket is closed.
                    remotingHandler.stopDispatchingLoop();
                }
            } catch (IOException e) {
                input.close();
                throw e;
            }
        } finally {
            socket.close();
        }
    }

    /**
     * Executes the remote procedure calls to retrieve the ODT version
     * and product information from a specific device.
     */
    private OdtDetectionResult executeOdtDetection(OdtProductAddress odtProductAddress,
                                                   RemotingHandler remotingHandler)
        throws CommException {
        // The protocol check comes first, then the two remote objects registered in
        // constructNamedObjectRegistry are fetched under the same keys.
        remotingHandler.versionCheck();
        VersionProvider versionProvider = (VersionProvider)
            remotingHandler.getRemoteObject("OdtVersion");
        Version odtVersion = versionProvider.getVersion();
        // A result above zero means the required minimum is newer than the device's version; equal
        // versions pass.
        if (minOdtVersion.compareTo(odtVersion) > 0) {
            throw new CommException("The device ODT version \""+
                                    odtVersion +
                                    "\" is less than required \"" +
                                    minOdtVersion + "\"!");
        }

        ProductDescription product = (ProductDescription)
            remotingHandler.getRemoteObject("OdtProductDescription");
        return new OdtDetectionResult(product.getInstanceId(),
                                      product.getDescriptor(),
                                      odtVersion,
                                      odtProductAddress);
    }

    /**
     * Constructs and returns an instance of the named object to create
     * the stub metadata that binds a stub class with an object key.
     */
    private NamedObjectRegistry constructNamedObjectRegistry() {
        DefaultNamedObjectRegistry registry = new DefaultNamedObjectRegistry();
        // These keys must match the names passed to getRemoteObject, since they bind each remote
        // object to the interface its stub implements.
        registry.registerObjectStubClass("OdtVersion", VersionProvider.class);
        registry.registerObjectStubClass("OdtProductDescription",
                                         ProductDescription.class);
        return registry;
    }

    /**
     * Swaps the cached result for one port, keeps both maps in step and notifies listeners; a null
     * new result marks the port as not ODT.
     */
    private void replaceDetectionResult(OdtProductAddress odtProductAddress,
                                        OdtDetectionResult newDetectionResult) {
        synchronized (notificationLock) {
            OdtDetectionResult oldDetectionResult;
            synchronized (this) {
                oldDetectionResult = addressToDetectionResult.get(odtProductAddress);

                // The same product instance id at the same address keeps the old result and sends
                // no notification, so repeated probes of an unchanged device stay silent.
                if (oldDetectionResult != null && newDetectionResult != null &&
                    oldDetectionResult.getProductInstanceId().equals(newDetectionResult.getProductInstanceId())) {
                    return;
                }

                if (oldDetectionResult != null) {
                    productIdToDetectionResult.remove(oldDetectionResult.getProductInstanceId());
                }
                // Null is stored as well, recording a checked port with no ODT product.
                addressToDetectionResult.put(odtProductAddress, newDetectionResult);

                if (newDetectionResult != null) {
                    productIdToDetectionResult.put(newDetectionResult.getProductInstanceId(),newDetectionResult);
                }
            }

            // When one address changes product, listeners see the removal before the detection:
            // old id A replaced by B gives productRemoved(A) and then productDetected(B).
            if (oldDetectionResult != null) {
                notifyProductRemoved(oldDetectionResult);
            }

            if (newDetectionResult != null) {
                notifyProductDetected(newDetectionResult);
            }
        }
    }

    /**
     * Called with notificationLock held but not the instance monitor, so a listener may call
     * getDetectionResult or getDetectionResults.
     */
    private void notifyProductDetected(OdtDetectionResult detectionResult) {
        for (OdtDetectionListener listener : odtDetectionListeners) {
            listener.productDetected(detectionResult);
        }
    }

    private void notifyProductRemoved(OdtDetectionResult detectionResult) {
        for (OdtDetectionListener listener : odtDetectionListeners) {
            listener.productRemoved(detectionResult);
        }
    }
}
