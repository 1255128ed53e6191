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

/**
 * Primitive connection to UEI's Device Manager. Contains methods for getting
 * device IDs and device adapters and forwards device update notifications to
 * device manager listeners.<br/>
 * <br/>
 * To access UEI's Device Manager this connector must be given an Object
 * Server Connection with {@code setDeviceManagerConnection}.<br/>
 * <br/>
 * To receive device update notifications install a device manager listener with
 * {@code addDeviceManagerListener}. Listeners are informed through
 * {@code managerDisconnected} when the connection to the device manager is
 * lost.
 */
public final class DeviceManagerConnector
    implements
    Runnable,
    DeviceRegistrationListener,
    DeviceStateListener,
    ObjectServerConnectionListener {
    /**
     * Logger class
     */
    private static final Logger LOGGER =
        Logger.getLogger(DeviceManagerConnector.class);

    /**
     * A connection to UEI's Device Manager.
     */
    private ObjectServerConnection deviceManagerConnection;

    /**
     * Reference to UEI's device manager. Retrieved on first access and cached
     * afterwards.
     */
    private DeviceManager cachedDeviceManager;

    /**
     * Reference to UEI's device state. Retrieved on first access and cached
     * afterwards.
     */
    private DeviceStateManager cachedDeviceStateManager;

    /**
     * Contains currently active device manager listeners.
     */
    private final Set<DeviceManagerListener> listeners =
        new HashSet<DeviceManagerListener>();

    /**
     * Contains events to notify device manager listeners about.
     */
    private final List<Runnable> events = new LinkedList<Runnable>();

    /**
     * Thread used for hook notifications.
     */
    private Thread notificationThread;

    /**
     * Whether notification thread should stop.
     */
    private boolean stopNotificationThread;

    /**
     * Starts the connector thread and registers for device manager update
     * notifications.
     */
    public void start() throws UeiProxyException {
        // The notification thread starts before the callbacks are registered, so events that
        // arrive during registration are already taken from the queue. setDeviceManagerConnection
        // must have been called before this.
        notificationThread = new Thread(this);
        notificationThread.start();

        // If either registration fails, both callbacks are removed again and the notification
        // thread is told to stop before the exception is rethrown. unregisterCallback only logs
        // failures, so removing a callback that was never added does no harm.
        try {
            registerCallback("DeviceManager",
                             DeviceRegistrationListener.class, this,
                             "addDeviceRegistrationListener",
                             "removeDeviceRegistrationListener");
            registerCallback("DeviceRegistrationManager",
                             DeviceStateListener.class, this,
                             "addDeviceStateListener",
                             "removeDeviceStateListener");
        } catch (UeiProxyException e) {

            // Attempt to back out of starting.
            unregisterCallback("DeviceManager", this);
            unregisterCallback("DeviceRegistrationManager", this);
            // Setting the flag and notifying under the queue's lock wakes the waiting thread so
            // that it returns. The thread is not joined here.
            synchronized (events) {
                stopNotificationThread = true;
                events.notifyAll();
            }
            throw e;

        }
        // The connection listener is added only after both callbacks succeeded, so a failed start
        // leaves nothing on the connection to remove.
        deviceManagerConnection.addConnectionListener(this);
    }

    /**
     * Stops retrieving notifications from the device manager.
     */
    public void stop() {
        // Teardown mirrors start(): the connection listener goes first, then both callbacks, then
        // the thread.
        deviceManagerConnection.removeConnectionListener(this);
        unregisterCallback("DeviceManager", this);
        unregisterCallback("DeviceRegistrationManager", this);

        // Events still queued when the flag is set are dropped, because run() checks the flag
        // before taking the next event. The flag is never cleared, so a notification thread
        // started after this would return at once.
        synchronized (events) {
            stopNotificationThread = true;
            events.notifyAll();
        }

        try {
            // Waits for an event that is already being delivered to finish. If this thread is
            // interrupted, stop() returns without waiting.
            notificationThread.join();
        } catch (InterruptedException e) {

            // Ignored.
        }
    }

    /**
     * Sets the underlying device manager connection.
     *
     * @param deviceManagerConnection
     *            Device manager connection.
     */
    public void setDeviceManagerConnection(
        ObjectServerConnection deviceManagerConnection) {

        this.deviceManagerConnection = deviceManagerConnection;
    }

    /**
     * Returns the first available devices name.
     *
     * @return First devices name.
     *
     * @throws UeiProxyException
     *             if unable to get reference to UEI's device manager or device
     *             adapter.
     */
    public String getDefaultDeviceName() throws UeiProxyException {
        // Device id 0 is taken as the default device, and no other ids are looked up.
        return getDeviceRegistrationData(0).getName();
    }

    /**
     * Returns the given devices properties as identified by its device id.
     *
     * @param deviceId
     *            Device ID.
     * @return The given devices properties as identified by its device id.
     *
     * @throws UeiProxyException
     *             if unable to get reference to UEI's device manager or device
     *             adapter.
     */
    public DeviceProperties getDeviceProperties(int deviceId)
        throws UeiProxyException {

        // Adapter lookup failures already arrive as UeiProxyException. Only runtime failures of
        // the remote call are wrapped here.
        final DeviceAdapter deviceAdapter = getDeviceAdapter(deviceId);
        try {
            return deviceAdapter.getDeviceProperties(deviceId);
        } catch (RuntimeException e) {
            throw new UeiProxyException(
                "Failed to get device properties for device " + deviceId + "!",
                e);
        }
    }

    /**
     * Returns the device with given name as identified by its device id.
     *
     * @param deviceName
     *            Device name.
     * @return The device with given name as identified by its device id..
     *
     * @throws UeiProxyException
     *             if unable to get reference to UEI's device manager or device
     *             adapter.
     */
    public int getDeviceId(String deviceName) throws UeiProxyException {

        // The timeout is in milliseconds and comes from the device.register.timeout system
        // property, default 10000. The lookup repeats without pause while it returns -1, so a
        // device that registers within this window is still found. After the window, -1 is
        // returned. A RuntimeException ends the polling at once.
        final int timeout =
            Integer.parseInt(System.getProperty("device.register.timeout",
                                                "10000"));
        final long start = System.currentTimeMillis();
        final long maxEnd = start +timeout;

        int deviceId = -1;
        while (deviceId == -1 && (System.currentTimeMillis() < maxEnd)) {
            try {
                deviceId = getDeviceManager().lookupDeviceId(deviceName);
            } catch (RuntimeException e) {
                throw new UeiProxyException("Failed to get device id for \""
                                            + deviceName + "\"!", e);
            }
        }
        return deviceId;
    }

    /**
     * Returns the device with given name as identified by its device id. If
     * none can be found an exception is thrown.
     *
     * @param deviceName
     *            Device name.
     * @return The device with given name as identified by its device id..
     *
     * @throws UeiProxyException
     *             if no device can be found or UEI's device manager or device
     *             adapter is unavailable.
     */
    public int getRegisteredDeviceId(String deviceName)
        throws UeiProxyException {

        final int deviceId = getDeviceId(deviceName);

        // getDeviceId returns -1 when the name was not found before the timeout.
        if (deviceId == -1) {
            throw new UeiProxyException("Device \"" + deviceName + "\" not"
                                        + " registered!");
        }

        return deviceId;
    }

    /**
     * Returns the device adapter for the given first device id.
     *
     * @param deviceId
     *            First device ID.
     *
     * @return The device adapter for the given first device id.
     *
     * @throws UeiProxyException
     *             if not device adapter was found.
     */
    public DeviceAdapter getDeviceAdapter(int deviceId)
        throws UeiProxyException {

        // Two steps: the registration data names the adapter, which is then looked up by that name
        // on the connection.
        return getDeviceAdapter(getDeviceRegistrationData(deviceId).getAdapter());
    }

    /**
     * Returns the device adapter for the given device adapter.
     *
     * @param adapterName
     *            Name of the adapter
     *
     * @return The device adapter for the given device adapter.
     *
     * @throws UeiProxyException
     *             if not device adapter was found.
     */
    public DeviceAdapter getDeviceAdapter(String adapterName)
        throws UeiProxyException {

        try {
            return ((DeviceAdapter)deviceManagerConnection.findObject(DeviceAdapter.class,
                                                                      adapterName));
        } catch (Exception e) {
            throw new UeiProxyException("Failed to get reference to device "
                                        + "adapter \"" + adapterName + "\""
                                        + " from device manager!", e);
        }

    }

    /**
     * Returns UEI's device manager.
     */
    public synchronized DeviceManager getDeviceManager()
        throws UeiProxyException {

        // Synchronized with connectionLost, which clears this cache under the same monitor, so the
        // next call after a disconnect fetches a fresh reference. A failed fetch leaves the cache
        // null, and the next call retries it.
        if (cachedDeviceManager == null) {
            cachedDeviceManager =
                getObjectFromDeviceManager(DeviceManager.class, "DeviceManager");
        }
        return cachedDeviceManager;
    }

    /**
     * Returns UEI's device state manager.
     */
    public synchronized DeviceStateManager getDeviceStateManager()
        throws UeiProxyException {

        if (cachedDeviceStateManager == null) {
            cachedDeviceStateManager =
                getObjectFromDeviceManager(DeviceStateManager.class,
                                           "DeviceRegistrationManager");
        }
        return cachedDeviceStateManager;
    }

    /**
     * Get a named object from the device manager.
     *
     * @param type
     *            Object type to get.
     * @param name
     *            Name of the object to return.
     * @return The named object.
     * @throws UeiProxyException
     *             If unable to retrieve the object.
     */
    public <T> T getObjectFromDeviceManager(Class<T> type, String name)
        throws UeiProxyException {

        try {
            final Object object =
                deviceManagerConnection.findObject(type, name);
            LOGGER.debug("Got reference to " + name);
            // Unchecked cast: with erasure nothing is checked here, so a wrong type only fails
            // where the caller uses the result.
            return (T)object;
        } catch (Exception e) {
            throw new UeiProxyException("Can't get reference to \"" + name + "\""
                                        + " from device manager!", e);
        }
    }

    /**
     * Registers a callback listener with the UEI Device manager. This call
     * registers a listener by calling the specified add method on the named
     * object on the device manager.
     *
     * @param <ListenerType>
     *            Listener type.
     * @param name
     *            Name of the bean on the device manager to register with.
     * @param listenerType
     *            Type of the listener to install.
     * @param listener
     *            Listener object to install.
     * @param addMethod
     *            Name of method on the named remote object to call to install
     *            the listener.
     * @param removeMethod
     *            Name of method on the named remote object to call to remove
     *            the listener.
     * @throws UeiProxyException
     *             If unable to install the listener.
     */
    public <ListenerType> void registerCallback(String name,
                                                Class<ListenerType> listenerType, ListenerType listener,
                                                String addMethod,
                                                String removeMethod) throws UeiProxyException {

        try {
            deviceManagerConnection.registerCallback(name,
                                                     listenerType, listener,
                                                     addMethod,
                                                     removeMethod);
        } catch (Exception e) {
            throw new UeiProxyException("Failed to register \""
                                    + name + "\" listener" +
                                        " of device manager!", e);
        }
    }

    /**
     * Removes a call back listener from the UEI Device Manager.
     *
     * @param name
     *            Name of UEI thing to remote a listener for.
     * @param listener
     *            Listener to remove.
     */
    public void unregisterCallback(String name, Object listener) {

        try {
            // Failures are only logged at debug level, so start() can back out and stop() can tear
            // down without handling errors.
            deviceManagerConnection.unregisterCallback(name, listener);
        } catch (Exception e) {
            LOGGER.debug("Exception while unregistering " + "\""
                         + name
                         + "\" listener of device manager!", e);
        }
    }

    /**
     * Adds a new device manager listener.
     *
     * @param listener
     *            New device manager listener.
     */
    public void addDeviceManagerListener(final DeviceManagerListener listener) {
        // The set collapses repeated adds of the same listener, so it is notified once per event
        // and one remove call takes it out.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a device manager listener.
     *
     * @param listener
     *            Device manager listener.
     */
    public void removeDeviceManagerListener(
        final DeviceManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Called if a device has been registered.
     *
     * @param deviceId
     *            Device ID of new device.
     */
    public void deviceRegistered(final int deviceId) {
        synchronized (events) {
            // Device manager callbacks only enqueue and return, so the remote caller never waits
            // for listener code. The notification thread delivers the events in the order they
            // arrived.
            events.add(new Runnable() {
                    public void run() {
                        forwardDeviceRegistered(deviceId);
                    }
                });
            events.notifyAll();
        }
    }

    /**
     * Called if a device has been unregistered.
     *
     * @param deviceId
     *            Device ID of removed device.
     */
    public void deviceUnregistered(final int deviceId) {
        synchronized (events) {
            // Queued like deviceRegistered, so it keeps its order relative to the other events.
            events.add(new Runnable() {
                    public void run() {
                        forwardDeviceUnregistered(deviceId);
                    }
                });
            events.notifyAll();
        }
    }

    /**
     * Called if a devices UEI state changes.
     *
     * @param deviceId
     *            ID of the device.
     * @param oldState
     *            Old state of the device.
     * @param newState
     *            New state of the device.
     */
    public void stateChanged(final int deviceId, final DeviceState oldState,
                             final DeviceState newState) {
        synchronized (events) {
            // Queued like deviceRegistered, so it keeps its order relative to the other events.
            events.add(new Runnable() {
                    public void run() {
                        forwardDeviceStateChanged(deviceId, oldState, newState);
                    }
                });
            events.notifyAll();
        }
    }

    /**
     * Called if an attempt to open the session to the device manager failed.
     */
    public void openFailed() {
        // Can safely ignore this.
    }

    /**
     * Called if the connection to the device manager is lost. Drops the cached
     * manager references and notifies listeners about the disconnection.
     */
    public void connectionLost() {
        synchronized (this) {
            // Cleared under the same monitor as the synchronized getters, so they fetch fresh
            // references through the connection on next use.
            cachedDeviceManager = null;
            cachedDeviceStateManager = null;
        }

        // Send manager disconnected message to listeners.
        synchronized (events) {
            // Queued behind the events that arrived before the loss, so listeners see those first.
            events.add(new Runnable() {
                    public void run() {
                        forwardManagerDisconnected();
                    }
                });
            events.notifyAll();
        }
    }


    /**
     * Runs an event forwarding loop.
     */
    public void run() {
        try {
            while (true) {
                Runnable event = null;
                synchronized (events) {

                    // Wait for events or a stop request.
                    // @note Always the same thread doing the waiting.
                    while (!stopNotificationThread && events.isEmpty()) {
                        events.wait();
                    }

                    // Checked before dequeuing, so a stop request takes priority over pending
                    // events.
                    if (stopNotificationThread) {
                        return;
                    }

                    // Events are taken from the head, in the order they were added.
                    event = events.remove(0);
                }

                // Perform notification outside of event synchronization to
                // avoid bottlenecks.
                event.run();
            }
        } catch (InterruptedException e) {
            // An interrupt also ends the loop, and any queued events are left undelivered.
            return;
        }
    }


    /**
     * Returns the registration of a devices as identified by its device id.
     *
     * @param deviceId
     *            Devices ID.
     * @return The given devices registration data as identified by its device
     *         id.
     *
     * @throws UeiProxyException
     *             if unable to get reference to UEI's device manager or device
     *             adapter.
     */
    private RegistrationData getDeviceRegistrationData(int deviceId)
        throws UeiProxyException {

        try {
            return getDeviceManager().getDeviceRegistration(deviceId);
        } catch (RuntimeException e) {
            throw new UeiProxyException(
                "Failed to get registration data for device " + deviceId + "!",
                e);
        }
    }

    /**
     * Used to make a safe copy of the the listeners currently installed.
     *
     * @return Current listeners.
     */
    private DeviceManagerListener[] getCurrentListeners() {
        final DeviceManagerListener[] currentListeners;
        synchronized (listeners) {
            final DeviceManagerListener[] empty =
                new DeviceManagerListener[listeners.size()];
            // Snapshot taken under the lock. Listeners are then called without it, so a listener
            // may add or remove listeners during a callback.
            currentListeners = listeners.toArray(empty);
        }
        return currentListeners;
    }

    /**
     * Notifies all listeners about the given device got registered.
     */
    private void forwardDeviceRegistered(int deviceId) {
        final DeviceManagerListener[] currentListeners = getCurrentListeners();
        for (DeviceManagerListener listener : currentListeners) {
            // Each listener is isolated: a RuntimeException is logged, the remaining listeners are
            // still notified and the notification thread keeps running.
            try {
                listener.deviceRegistered(deviceId);
            } catch (RuntimeException e) {
                LOGGER.error("Exception while forwarding device registered "
                             + "notification!", e);
            }
        }
    }

    /**
     * Notifies all listeners about the given device got unregistered.
     */
    private void forwardDeviceUnregistered(int deviceId) {
        final DeviceManagerListener[] currentListeners = getCurrentListeners();
        for (DeviceManagerListener listener : currentListeners) {
            try {
                listener.deviceUnregistered(deviceId);
            } catch (RuntimeException e) {
                LOGGER.error("Exception while forwarding device unregistered "
                             + "notification!", e);
            }
        }
    }

    /**
     * Notifies all listeners about a state change of the given device.
     */
    private void forwardDeviceStateChanged(int deviceId,
                                           DeviceState oldState, DeviceState newState) {
        final DeviceManagerListener[] currentListeners = getCurrentListeners();
        for (DeviceManagerListener listener : currentListeners) {
            try {
                listener.deviceStateChanged(deviceId, oldState, newState);
            } catch (RuntimeException e) {
                LOGGER.error("Exception while forwarding device state "
                             + "changed notification!", e);
            }
        }
    }

    /**
     * Notifies all listeners about an unintentional disconnection from the
     * Device Manager.
     */
    private void forwardManagerDisconnected() {
        final DeviceManagerListener[] currentListeners = getCurrentListeners();
        for (DeviceManagerListener listener : currentListeners) {
            try {
                listener.managerDisconnected();
            } catch (RuntimeException e) {
                LOGGER.error("Exception while forwarding manager disconnected "
                             + "notification!", e);
            }
        }
    }
}
