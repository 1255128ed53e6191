package com.sun.jme.toolkit.devicedetection.rapiclient;

import com.sun.jme.toolkit.dllloader.DllLoader;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * This class is based on the native RapiClient library.
 * The native DLL must be present in order for this class to
 * load.
 */
public final class RapiClientService {

    private static final Logger logger;

    // Load this before anything
    static {

        // The library is loaded in the static initializer so the native methods are bound before
        // any instance exists; if loading throws, class initialization fails.
        DllLoader.loadLibrary("rapiclient");
        logger = Logger.getLogger(RapiClientService.class);
    }

    /**
     * Notifications iterate a snapshot, so listeners may add or remove listeners during a
     * callback; adding a listener twice has no effect.
     */
    private final Set<RapiConnectionListener> rapiConnectionListeners = new CopyOnWriteArraySet<RapiConnectionListener>();
    /**
     * Connect and disconnect callbacks hold this lock, so listeners never see them interleaved.
     */
    private final Object notificationLock = new Object();
    private long nativeData; // Managed by the native layer

    /**
     * Constructor.
     */
    public RapiClientService() {

        // If native initialization throws IllegalStateException, the constructor fails and no
        // instance is returned.
        initialize();
    }

    /**
     * Adds a <code>RapiConnectionListener</code> to receive connection change events.
     * @param connectionListener The listener to add.
     */
    public void addConnectionListener(final RapiConnectionListener connectionListener) {

        rapiConnectionListeners.add(connectionListener);
    }

    /**
     * Removes a registered <code>RapiConnectionListener</code>.
     * @param connectionListener The listener to remove.
     */
    public void removeConnectionListener(final RapiConnectionListener connectionListener) {

        rapiConnectionListeners.remove(connectionListener);
    }

    /**
     * Starts the RAPI client service.
     */
    public void start() {

        try {

            // A failed native start is only logged, and the caller is not told.
            startNative();

        } catch (final RapiException e) {

            // A failure here is not fatal; it is only logged.
            logger.debug(e.getMessage());
        }
    }

    /**
     * Stops the RAPI client service.
     */
    public void stop() {

        stopNative();
    }

    /**
     * Queries the native layer for the devices currently connected.
     *
     * @return The list of devices currently connected to the system. Will never
     *         return null.
     */
    public ConnectionInfo[] getConnectedDevices() {

        try {

            final Object[] connectedDevicesNative = getConnectedDevicesNative();
            // The native array is flat, with three entries per device. For example, length 6 gives
            // 2 devices; integer division drops any leftover entries.
            final int deviceCount = connectedDevicesNative.length / 3; // Divide by number of fields per device
            final ConnectionInfo[] infos = new ConnectionInfo[deviceCount];
            // nameIndex always equals index * 3, the first of that device's three entries.
            for (int index = 0, nameIndex = 0; index < deviceCount; ++index, nameIndex += 3) {

                infos[index] = createConnectionInfo(
                    (String) connectedDevicesNative[nameIndex],
                    (byte[]) connectedDevicesNative[nameIndex + 1],
                    (byte[]) connectedDevicesNative[nameIndex + 2]);
            }

            return infos;

        } catch (final RapiException e) {

            logger.debug(e.getMessage());

        } catch (final UnknownHostException e) {

            logger.debug(e.getMessage());
        }

        // A failure on any device discards all results, so callers get an empty array and never
        // null.
        return new ConnectionInfo[0]; // Return a value on error
    }

    /**
     * Initializes the native object.
     * @throws IllegalStateException
     */
    private native void initialize() throws IllegalStateException;

    /**
     * Starts the service in the native layer.
     *
     * @throws RapiException
     */
    private native void startNative() throws RapiException;

    /**
     * Stops the service in the native layer.
     */
    private native void stopNative();

    /**
     * Get the list of connected devices
     *
     * @return The connected device list as Object[] with the following fields per device:
     * (String) Device Name
     * (byte[]) Device Address
     * (byte[]) Host Address
     *
     * @throws RapiException
     */
    private native Object[] getConnectedDevicesNative() throws RapiException;

    /**
     * This will be called from the native layer whenever the device connects.
     */
    private void deviceConnected(final String deviceName, final byte[] deviceAddress, final byte[] hostAddress) {

        synchronized (notificationLock) {

            // Called from the native layer, so all faults are swallowed here.
            try {

                // Re-attach the context class loader to the calling thread.
                fixContextClassLoader();

                // An address array that is not 4 or 16 bytes long makes this throw, and no
                // listener is notified for that event.
                final ConnectionInfo info = createConnectionInfo(deviceName, deviceAddress, hostAddress);

                for (final RapiConnectionListener listener : rapiConnectionListeners) {

                    try {

                        listener.deviceConnected(info);

                    } catch (final Exception e) {

                        logger.error("Listener failed to handle device connection", e);
                    }
                }

            } catch (final UnknownHostException e) {

                // Do nothing

            } catch (final Exception e) {

                // Do nothing
            }
        }
    }

    /**
     * This will be called from the native layer whenever the device disconnects.
     */
    private void deviceDisconnected(final String deviceName) {

        synchronized (notificationLock) {

            // Note that any changes to this method should reflect those made to the fault tolerance applied to the corresponding "deviceConnected" version.
            try {

                // Re-attach the context class loader to the calling thread.
                fixContextClassLoader();

                for (final RapiConnectionListener listener : rapiConnectionListeners) {

                    try {

                        listener.deviceDisconnected(deviceName);

                    } catch (final Exception e) {

                        logger.error("Listener failed to handle device disconnection", e);
                    }
                }

            } catch (final Throwable e) {

                logger.error("Failed to handle device disconnection", e);
            }
        }
    }

    private static void fixContextClassLoader() {

        // This lets listener code running on the native caller's thread resolve classes through
        // this class's loader.
        Thread.currentThread().setContextClassLoader(RapiClientService.class.getClassLoader());
    }

    /**
     * Constructs a <code>ConnectionInfo</code> instance based on the given parameters.
     * @param deviceName
     * @param deviceAddress
     * @param hostAddress
     * @return The connection information.
     * @throws UnknownHostException
     */
    private ConnectionInfo createConnectionInfo(final String deviceName, final byte[] deviceAddress, final byte[] hostAddress) throws UnknownHostException {

        return new ConnectionInfo(deviceName, InetAddress.getByAddress(deviceAddress), InetAddress.getByAddress(hostAddress));
    }
}
