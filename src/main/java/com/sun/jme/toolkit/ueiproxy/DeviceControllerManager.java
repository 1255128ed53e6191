package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.genericemulator.GenericEmulatorDeviceAdapterMBean;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class manages device controllers.
 * <p>Controller manager serves two purposes. First it maintains map of device controllers.
 * Next it keeps track of all connected devices by registering to device manager events,
 * notifying their controllers in the case a device is disconnected or unregistered.
 */
public final class DeviceControllerManager implements DeviceManagerListener, DeviceControllerListener {

    private static final Logger LOGGER = Logger.getLogger(DeviceControllerManager.class);

    private final Map<Integer, DeviceController> deviceControllers;

    private DeviceManagerConnector deviceManagerConnector;
    private DeviceConnectionManager deviceConnectionFactory;

    /** Flag indicating that stop method has been called and no new controllers should be created. */
    private boolean stopping;

    public DeviceControllerManager() {
        deviceControllers = new HashMap<Integer, DeviceController>();
    }

    public void setDeviceManagerConnector(DeviceManagerConnector deviceManagerConnector) {
        this.deviceManagerConnector = deviceManagerConnector;
    }

    public void setDeviceConnectionFactory(DeviceConnectionManager deviceConnectionFactory) {
        this.deviceConnectionFactory = deviceConnectionFactory;
    }

    public DeviceManagerConnector getDeviceManagerConnector() {
        return deviceManagerConnector;
    }

    /**
     * Whether the emulator of the named device runs; a device that is no emulator runs on its own.
     */
    public boolean isEmulatorRun(String deviceName) throws UeiProxyException {
        int deviceId = deviceManagerConnector.getRegisteredDeviceId(deviceName);
        try {
            return emulatorAdapter(deviceId).isEmulatorRun(deviceId);
        } catch (RuntimeException e) {
            return true;
        }
    }

    public void stopEmulator(int deviceId) throws UeiProxyException {
        emulatorAdapter(deviceId).stopEmulator(deviceId);
    }

    public boolean isSupportsFileProtocol(int deviceId) throws UeiProxyException {
        return deviceManagerConnector.getDeviceProperties(deviceId).getSupportFileProtocol();
    }

    private GenericEmulatorDeviceAdapterMBean emulatorAdapter(int deviceId) throws UeiProxyException {
        String adapter = deviceManagerConnector.getDeviceManager().getDeviceRegistration(deviceId).getAdapter();
        return deviceManagerConnector.getObjectFromDeviceManager(GenericEmulatorDeviceAdapterMBean.class, adapter);
    }

    /**
     * Starts the device controller manager. Registers as a listener to device manager.
     *
     * @throws UeiProxyException if cannot register as listener to device manager events.
     */
    public void start() throws UeiProxyException {
        deviceManagerConnector.addDeviceManagerListener(this);
    }

    /**
     * Stops the device controller manager. Stops all current device controllers
     * and prevents creation of any new device controllers.
     */
    public void stop() {
        // Removed first, so no further device manager events reach this manager while it shuts
        // down.
        deviceManagerConnector.removeDeviceManagerListener(this);
        DeviceController[] controllers;
        synchronized (this) {
            // The snapshot and the stopping flag are taken together, so no controller can be
            // created after the snapshot and then be missed.
            controllers = getCurrentControllers();
            stopping = true;
        }
        // The loop runs over a copy, outside the lock, so controllerStopped can remove map entries
        // meanwhile without disturbing it.
        for (DeviceController controller : controllers) {
            controller.stop();
        }
    }
    
    /**
     * Returns the {@code DeviceController} for the given device
     * identified by {@code deviceName}.
     * This is an utility method which eventually calls 
     * {@link #getOrCreateDeviceController(int,String[])}.
     *
     * @param deviceName symbolic name of the device.
     * @param connectParams connect parameters for the device. This parameters are passed
     *                      to device adapter's {@code connect(int, String[])} method.
     * @return device controller for the give device.
     */
    public DeviceController getOrCreateDeviceController(String deviceName, String[] connectParams)
                    throws UeiProxyException {
        // Resolves the symbolic name to the registered device id before the per-id lookup.
        int id = deviceManagerConnector.getRegisteredDeviceId(deviceName);
        return getOrCreateDeviceController(id, connectParams);
    }

    /**
     * Returns the {@code DeviceController} for the given device.
     * If such controller exists in the cache it is returned, otherwise a new
     * controller is created and added to the cache.
     * There is a {@code DeviceController} instance per physical device.
     * A new device controller is created the following way:
     * <ol>
     * <li>Internally invokes {@link #connectDevice(int,String[])}
     * to connect the device.</li>
     * <li>Verifies if the device is connected invoking
     * {@link #getOrCreateDeviceController(int)}.</li>
     * <li>Registers this controller as a listener of device controller events
     * (disconnect, stop) provided by {@link DeviceControllerListener}</li>
     * <li>Adds device controller to the map of device controllers keyed per device identifier.</li>
     * </ol>
     *
     * @param deviceId device identifier.
     * @param connectParams connect parameters for the device. This parameters are passed
     *                      to device adapter's {@code connect(int, String[])} method.
     * @return a new device controller to the specified device.
     * @see #connectDevice(int,String[])
     * @see #getOrCreateDeviceController(int)
     * @see DeviceController
     * @see DeviceControllerListener
     */
    public DeviceController getOrCreateDeviceController(int deviceId, String[] connectParams)
                    throws UeiProxyException {
        synchronized (this) {
            // A cached controller is returned without connecting again.
            DeviceController controller = deviceControllers.get(deviceId);
            if (controller != null) {
                LOGGER.debug("Returning an existing device controller for device " + deviceId);
                return controller;
            }
        }

        // connectDevice runs outside the lock, so a slow connect does not block other callers. Two
        // callers for one device may both connect, but the synchronized overload re-checks the
        // map, so only one controller is kept.
        connectDevice(deviceId, connectParams);
        return getOrCreateDeviceController(deviceId);
    }

    /**
     * Returns the {@code DeviceController} for the given device.
     * If such controller exists in the cache it is returned, otherwise a new
     * controller is created and added to the cache.
     * A new device controller is created the following way:
     * <ol>
     * <li>Verifies if the device is connected, using {@link #verifyDeviceConnected(int)}
     * method.</li>
     * <li>Verifies if this is not the stopping state, using
     * {@link #verifyNotStopping()} method.</li>
     * <li>Creates the Remote <code>ObjectServer</code> using
     * an instance of {@link DeviceConnectionManager}</li>
     * <li>Creates an instance of {@link DeviceController} using the <code>ObjectServer</code></li>
     * <li>Adds device controller to the map of device controllers keyed per device identifier.</li>
     * </ol>
     *
     * @param deviceId device identifier.
     * @return a new device controller to the specified device.
     * @see DeviceController
     * @see DeviceControllerListener
     */
    public synchronized DeviceController getOrCreateDeviceController(int deviceId) throws
            UeiProxyException {

        // The map check comes first, so an existing controller is returned even after stop() has
        // set the stopping flag.
        DeviceController controller = deviceControllers.get(deviceId);
        if (controller != null) {
            LOGGER.debug("Returning an existing device controller for device " + deviceId);
            return controller;
        }

        // A new controller is refused for a device that is not connected or while stopping. Either
        // case throws UeiProxyException.
        verifyDeviceConnected(deviceId);
        verifyNotStopping();

        ObjectServerConnection objectServerConnection;
        try {
            // Any failure while opening the connection is wrapped with the device id.
            objectServerConnection = deviceConnectionFactory.openDeviceConnection(deviceId);
        } catch (Exception e) {
            throw new UeiProxyException("Failed to open device connection to device " +
                                        deviceId + "!", e);
        }
        controller = new DeviceController(deviceId, objectServerConnection);
        // The map entry and the listener are both set while holding the lock, so
        // controllerStopped, which needs the same lock, cannot run before the entry exists.
        deviceControllers.put(deviceId, controller);
        controller.addListener(this);
        return controller;
    }

    // DeviceControllerListener implementation

    /**
     * Called to notify that device has been disconnected. This method does nothing.
     * Corresponding action is taken in {@link #deviceStateChanged(int, DeviceState, DeviceState)}.
     *
     * @param deviceController device controller of the disconnected device.
     */
    public void deviceDisconnected(DeviceController deviceController) {
        // ignore
    }

    public synchronized void controllerStopped(DeviceController deviceController) {
        // Dropping the entry makes the next getOrCreateDeviceController call build a fresh
        // controller for this device.
        deviceControllers.remove(deviceController.getDeviceId());
        LOGGER.debug("Controller for device " + deviceController.getDeviceId() +
                     " removed from the list");
    }

    /**
     * Connects the {@code deviceId} device.
     * To perform the connection the device adapter
     * fo this device is obtained from <code>deviceManagerConnector</code> and
     * the {@code connect(int deviceId, String[] params)} method is called on it.
     * If the device adapter fails to connect using <code>params</code>, then
     * a new <code>UeiProxyException</code> is thrown.
     *
     * @param deviceId device identifier.
     * @param params   an array of connect parameters.
     */
    private void connectDevice(int deviceId, String[] params) throws UeiProxyException {
        // The adapter comes from the device manager. Any exception from connect is wrapped with
        // the device id.
        DeviceAdapter deviceAdapter = deviceManagerConnector.getDeviceAdapter(deviceId);

        try {
            deviceAdapter.connect(deviceId, params);
        } catch (Exception e) {
            throw new UeiProxyException("Failed to connect to device " + deviceId + "!", e);
        }
    }

    private void verifyDeviceConnected(int deviceId) throws UeiProxyException {
        DeviceState state = deviceManagerConnector.getDeviceStateManager().getDeviceState(deviceId);
        // Any state that is not connected rejects the request.
        if (!state.isConnected()) {
            throw new UeiProxyException("Device " + deviceId + " is" +
                                        " not connected!");
        }
    }

    private void verifyNotStopping() throws UeiProxyException {
        // The flag is read without its own locking. Callers must hold this monitor, as
        // getOrCreateDeviceController(int) does.
        if (stopping) {
            throw new UeiProxyException("Stopping in progress!");
        }
    }

    /**
     * Must be called holding the lock. Returns a copy, an empty array when there are no
     * controllers.
     */
    private DeviceController[] getCurrentControllers() {
        DeviceController[] controllers = new DeviceController[deviceControllers.size()];
        return deviceControllers.values().toArray(controllers);
    }

    // Device listener implementation

    public void deviceRegistered(int deviceId) {
        // ignore
    }

    public void deviceUnregistered(int deviceId) {
        // Unregistering a device is handled the same way as a disconnect.
        notifyDeviceDisconnected(deviceId);
    }

    public void deviceStateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
        // Only a change into a non-connected state is forwarded. Changes that leave the device
        // connected are ignored.
        if (newState.isConnected()) {
            return;
        }
        notifyDeviceDisconnected(deviceId);
    }

    /**
     * Called when the device management connection has been broken. This method does nothing.
     */
    public void managerDisconnected() {
        // ignore
    }

    private void notifyDeviceDisconnected(int deviceId) {
        DeviceController deviceController;
        synchronized (this) {
            // Only the lookup holds the lock. The controller is notified outside it.
            deviceController = deviceControllers.get(deviceId);
        }
        if (deviceController != null) {
            deviceController.notifyDeviceDisconnected();
        }
    }
}
