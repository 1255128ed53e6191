/*
 * Bridges a remote device manager, reached through an ObjectServerConnection, to local
 * DeviceManagerListener objects. setDeviceManagerConnection must be called first. start then
 * launches a notification thread and registers this object as a registration callback on the
 * remote object "DeviceManager" and as a state callback on "DeviceRegistrationManager". Only when
 * both registrations succeed does it also add itself as a connection listener. Incoming callbacks
 * only add Runnables to events, and the thread runs them one at a time in arrival order, so remote
 * callbacks return without running local listeners. Lookup methods fetch and cache the remote
 * manager proxies and wrap failures in UeiProxyException.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class DeviceManagerConnector implements Runnable,
        DeviceRegistrationListener, DeviceStateListener,
        ObjectServerConnectionListener {

    private static final Logger LOGGER = Logger
            .getLogger(DeviceManagerConnector.class);

    /**
     * Set by setDeviceManagerConnection and used by every remote call here; it must be non-null
     * before start, stop or any lookup.
     */
    private ObjectServerConnection deviceManagerConnection;

    /**
     * Filled lazily and guarded by this object's monitor; connectionLost resets both to null so
     * the next getter call looks them up again.
     */
    private DeviceManager cachedDeviceManager;
    private DeviceStateManager cachedDeviceStateManager;

    /**
     * Guarded by its own monitor; being a HashSet, adding the same listener twice keeps one entry,
     * so it receives each event once.
     */
    private final Set<DeviceManagerListener> listeners = new HashSet<DeviceManagerListener>();

    /**
     * FIFO queue of pending notifications shared by callback threads and the notification thread;
     * its monitor also guards stopNotificationThread and carries the wait/notify signalling.
     */
    private final List<Runnable> events = new LinkedList<Runnable>();
    private Thread notificationThread;
    private boolean stopNotificationThread;

    /**
     * The thread starts before registration, so callbacks arriving while the second registration
     * is still in progress are already queued and handled.
     */
    public void start() throws UeiProxyException {
        notificationThread = new Thread(this);
        notificationThread.start();

        try {
            registerCallback("DeviceManager", DeviceRegistrationListener.class,
                    this, "addDeviceRegistrationListener",
                    "removeDeviceRegistrationListener");

            registerCallback("DeviceRegistrationManager",
                    DeviceStateListener.class, this,
                    "addDeviceStateListener", "removeDeviceStateListener");
        } catch (final UeiProxyException exception) {
            // Both names are unregistered even if only the second registration failed;
            // unregisterCallback only logs errors, so undoing a registration that never happened
            // does not throw. The thread is told to stop but is not joined before the exception is
            // rethrown.
            unregisterCallback("DeviceManager", this);
            unregisterCallback("DeviceRegistrationManager", this);

            synchronized (events) {
                stopNotificationThread = true;
                events.notifyAll();
            }

            throw exception;
        }
        // Added only after both registrations succeed, so a failed start leaves no connection
        // listener behind.
        deviceManagerConnection.addConnectionListener(this);
    }

    /**
     * Reverses start: detaches from the connection and both remote objects, sets the stop flag and
     * waits for the notification thread to exit. Notifications still queued when the flag is seen
     * are not delivered, and an interrupt during join just ends the wait.
     */
    public void stop() {
        deviceManagerConnection.removeConnectionListener(this);
        unregisterCallback("DeviceManager", this);
        unregisterCallback("DeviceRegistrationManager", this);

        synchronized (events) {
            stopNotificationThread = true;
            events.notifyAll();
        }
        try {
            notificationThread.join();
        } catch (final InterruptedException exception) {
        }
    }

    public void setDeviceManagerConnection(
            final ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    public String getDefaultDeviceName() throws UeiProxyException {
        // Treats the device whose id is 0 as the default and returns the name from its
        // registration data.
        return getDeviceRegistrationData(0)
                .getName();
    }

    public DeviceProperties getDeviceProperties(final int deviceId)
            throws UeiProxyException {
        // Resolves the adapter from the device's registration data, then asks that adapter for the
        // properties of the same id; runtime failures from the remote call become
        // UeiProxyException.
        final DeviceAdapter deviceAdapter = getDeviceAdapter(deviceId);
        try {
            return deviceAdapter.getDeviceProperties(deviceId);
        } catch (final RuntimeException exception) {
            throw new UeiProxyException(
                    "Failed to get device properties for device " + deviceId
                            + "!", exception);
        }
    }

    /**
     * Returns whatever id the remote manager reports for the name, including -1, which
     * getRegisteredDeviceId treats as unknown.
     */
    public int getDeviceId(final String name) throws UeiProxyException {
        try {
            return getDeviceManager().lookupDeviceId(name);
        } catch (final RuntimeException exception) {
            throw new UeiProxyException("Failed to get device id for \"" + name
                    + "\"!", exception);
        }
    }

    public int getRegisteredDeviceId(final String name)
            throws UeiProxyException {
        final int deviceId = getDeviceId(name);
        // For example, if lookupDeviceId("x") returns -1 this throws "Device "x" not registered!";
        // any other value, 0 included, is returned as the id.
        if (deviceId == -1) {
            throw new UeiProxyException("Device \"" + name + "\" not"
                    + " registered!");
        } else {
            return deviceId;
        }
    }

    public DeviceAdapter getDeviceAdapter(final int deviceId)
            throws UeiProxyException {
        // Two remote steps: the registration data supplies the adapter's name, and that name is
        // then looked up as a DeviceAdapter object on the connection.
        return getDeviceAdapter(getDeviceRegistrationData(deviceId)
                .getAdapter());
    }

    public DeviceAdapter getDeviceAdapter(final String name)
            throws UeiProxyException {
        try {
            // Not cached, unlike the manager proxies, so each call does a fresh lookup; checked
            // and unchecked exceptions alike are wrapped.
            return (DeviceAdapter) deviceManagerConnection.findObject(
                    DeviceAdapter.class, name);
        } catch (final Exception exception) {
            throw new UeiProxyException(
                    "Failed to get reference to device adapter \"" + name
                            + "\" from device manager!", exception);
        }
    }

    /**
     * Synchronized on this, the lock connectionLost uses, so a reset cannot interleave with the
     * null check and assignment; a failed lookup leaves the cache null and the next call retries.
     */
    public synchronized DeviceManager getDeviceManager()
            throws UeiProxyException {
        if (cachedDeviceManager == null) {
            cachedDeviceManager = getObjectFromDeviceManager(
                    DeviceManager.class, "DeviceManager");
        }

        return cachedDeviceManager;
    }

    public synchronized DeviceStateManager getDeviceStateManager()
            throws UeiProxyException {
        if (cachedDeviceStateManager == null) {
            // Looked up under the remote name "DeviceRegistrationManager", the same object start
            // registers the state callback with.
            cachedDeviceStateManager = getObjectFromDeviceManager(
                    DeviceStateManager.class, "DeviceRegistrationManager");
        }

        return cachedDeviceStateManager;
    }

    /**
     * The cast is unchecked; an object of the wrong type surfaces as a ClassCastException only
     * where the caller assigns the result to a concrete type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getObjectFromDeviceManager(final Class<T> type,
            final String name) throws UeiProxyException {
        try {
            final Object object = deviceManagerConnection.findObject(type, name);

            LOGGER.debug("Got reference to " + name);

            return (T) object;
        } catch (final Exception exception) {
            throw new UeiProxyException("Can't get reference to \"" + name
                    + "\" from device manager!", exception);
        }
    }

    /**
     * Asks the connection to register the listener with the named remote object, passing the names
     * of the remote add and remove methods to call; any failure becomes UeiProxyException.
     */
    public <ListenerType> void registerCallback(final String name,
            final Class<ListenerType> listenerClass,
            final ListenerType listener, final String addMethodName,
            final String removeMethodName) throws UeiProxyException {
        try {
            deviceManagerConnection.registerCallback(name, listenerClass,
                    listener, addMethodName, removeMethodName);
        } catch (final Exception exception) {
            throw new UeiProxyException("Failed to register \"" + name
                    + "\" listener" + " of device manager!", exception);
        }
    }

    /**
     * Best effort: failures are only logged at debug level, which lets start and stop call it
     * whether or not the registration exists.
     */
    public void unregisterCallback(final String name, final Object listener) {
        try {
            deviceManagerConnection.unregisterCallback(name, listener);
        } catch (final Exception exception) {
            LOGGER.debug("Exception while unregistering \"" + name
                    + "\" listener of device manager!", exception);
        }
    }

    public void addDeviceManagerListener(final DeviceManagerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeDeviceManagerListener(
            final DeviceManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener#
     * deviceRegistered(int)
     */
    public void deviceRegistered(final int deviceId) {
        // Runs on the remote callback's thread and only queues a Runnable capturing deviceId and
        // wakes the notification thread; listeners are called later, on that thread.
        synchronized (events) {
            events.add(new Runnable() {

                public void run() {
                    forwardDeviceRegistered(deviceId);
                }
            });
            events.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener#
     * deviceUnregistered(int)
     */
    public void deviceUnregistered(final int deviceId) {
        // Queued the same way as deviceRegistered, so it keeps its arrival order relative to the
        // other events.
        synchronized (events) {
            events.add(new Runnable() {
                public void run() {
                    forwardDeviceUnregistered(deviceId);
                }
            });
            events.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener#
     * stateChanged(int,
     * com.sun.jme.toolkit.deviceRegistry.api.DeviceState,
     * com.sun.jme.toolkit.deviceRegistry.api.DeviceState)
     */
    public void stateChanged(final int deviceId, final DeviceState oldState,
            final DeviceState newState) {
        synchronized (events) {
            events.add(new Runnable() {
                public void run() {
                    forwardDeviceStateChanged(deviceId, oldState, newState);
                }
            });
            events.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener#
     * openFailed()
     */
    public void openFailed() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener#
     * connectionLost()
     */
    public void connectionLost() {
        // The caches are cleared under the getters' lock before the disconnect event is queued. A
        // listener that reacts to managerDisconnected by calling getDeviceManager therefore
        // triggers a new lookup rather than getting the old proxy.
        synchronized (this) {
            cachedDeviceManager = null;
            cachedDeviceStateManager = null;
        }

        synchronized (events) {
            events.add(new Runnable() {
                public void run() {
                    forwardManagerDisconnected();
                }
            });
            events.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Loop of the notification thread. It waits while the queue is empty and exits as soon as
        // the stop flag is set, even if events remain. Each event runs outside the events lock, so
        // callbacks can keep queueing while listeners execute.
        try {
            while (true) {
                Runnable runnable;
                synchronized (events) {
                    // The condition is rechecked after every wake-up, because notifyAll is sent
                    // both for new events and for stopping.
                    while (!stopNotificationThread && (events.isEmpty())) {
                        events.wait();
                    }

                    if (stopNotificationThread) {
                        break;
                    }

                    runnable = events.remove(0);
                }

                runnable.run();
            }
        } catch (final InterruptedException exception) {
        }
    }

    private RegistrationData getDeviceRegistrationData(final int deviceId)
            throws UeiProxyException {
        try {
            return getDeviceManager().getDeviceRegistration(deviceId);
        } catch (final RuntimeException exception) {
            throw new UeiProxyException(
                    "Failed to get registration data for device " + deviceId
                            + "!", exception);
        }
    }

    /**
     * Copies the set under its lock so forwarding iterates a snapshot; listeners added or removed
     * during delivery take part from the next event on.
     */
    private DeviceManagerListener[] getCurrentListeners() {
        DeviceManagerListener[] result;
        synchronized (listeners) {
            final DeviceManagerListener[] sized = new DeviceManagerListener[listeners
                    .size()];
            result = listeners.toArray(sized);
        }

        return result;
    }

    /**
     * Each listener is called in its own try block, so a RuntimeException from one is logged and
     * the remaining listeners, and the notification thread, carry on.
     */
    private void forwardDeviceRegistered(final int deviceId) {
        for (final DeviceManagerListener listener : getCurrentListeners()) {
            try {
                listener.deviceRegistered(deviceId);
            } catch (final RuntimeException exception) {
                LOGGER.error("Exception while forwarding device registered"
                        + " notification!", exception);
            }
        }
    }

    private void forwardDeviceUnregistered(final int deviceId) {
        for (final DeviceManagerListener listener : getCurrentListeners()) {
            try {
                listener.deviceUnregistered(deviceId);
            } catch (final RuntimeException exception) {
                LOGGER.error("Exception while forwarding device unregistered"
                        + " notification!", exception);
            }
        }
    }

    private void forwardDeviceStateChanged(final int deviceId,
            final DeviceState oldState, final DeviceState newState) {
        for (final DeviceManagerListener listener : getCurrentListeners()) {
            try {
                listener.deviceStateChanged(deviceId, oldState, newState);
            } catch (final RuntimeException exception) {
                LOGGER.error("Exception while forwarding device state changed"
                        + " notification!", exception);
            }
        }
    }

    private void forwardManagerDisconnected() {
        for (final DeviceManagerListener listener : getCurrentListeners()) {
            try {
                listener.managerDisconnected();
            } catch (final RuntimeException exception) {
                LOGGER.error("Exception while forwarding manager disconnected"
                        + " notification!", exception);
            }
        }
    }
}
