/*
 * Wraps the object-server connection to one device. It looks up the device's objects by interface
 * and name, and turns lookup failures into UeiProxyException naming the device id. Echoing of the
 * device's stdout is reference-counted: the first showDeviceOutput opens a DeviceOutput, and the
 * hideDeviceOutput that brings the count back to zero closes it. stop tears the output down,
 * closes the connection and tells each listener.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.connection.api.Connection;
import com.sun.jme.toolkit.device.debugging.api.Debugging;
import com.sun.jme.toolkit.device.outputredirect.api.OutputRedirection;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The connection to one connected device: its objects, callbacks, host address, debug port and
 * output.
 */
public final class DeviceController {
    private static final Logger LOGGER = Logger.getLogger(DeviceController.class);

    private final int deviceId;
    private final ObjectServerConnection connection;
    /**
     * Copy-on-write lets listeners be added or removed while a notification loop runs, and each
     * loop walks a snapshot.
     */
    private final List<DeviceControllerListener> listeners = new CopyOnWriteArrayList<DeviceControllerListener>();
    private DeviceOutput deviceOutput;
    /**
     * Counts the showDeviceOutput calls not yet matched by hideDeviceOutput; it is guarded by
     * this.
     */
    private int outputUsers;

    public DeviceController(int deviceId, ObjectServerConnection connection) {
        this.deviceId = deviceId;
        this.connection = connection;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public Object getObjectFromDevice(Class type, String name) throws UeiProxyException {
        Object object;
        try {
            object = connection.findObject(type, name);
        } catch (Exception e) {
            throw new UeiProxyException("Can't get reference to \"" + name + "\" from device " + deviceId + "!", e);
        }
        // A missing object is turned into an exception, so callers never receive null.
        if (object == null) {
            throw new UeiProxyException("Device " + deviceId + " has no \"" + name + "\"!");
        }
        return object;
    }

    /**
     * The address of the device's host; an emulated device without a "Connection" runs on this one.
     */
    public InetAddress getDeviceHostAddress() throws UeiProxyException {
        try {
            // Only UnknownHostException is reported. Any other failure, such as a failed remote
            // call, falls back to the local host as for an emulated device.
            Connection deviceConnection = (Connection) connection.findObject(Connection.class, "Connection");
            if (deviceConnection != null) {
                return deviceConnection.getDeviceHostAddress();
            }
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new UeiProxyException("Can't get the address of device " + deviceId + "!", e);
        } catch (Exception e) {
            try {
                return InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                throw new UeiProxyException("Can't get the address of device " + deviceId + "!", ex);
            }
        }
    }

    public int getJdwpPortNumber() throws UeiProxyException {
        // getObjectFromDevice has already ruled out null, so the cast result can be called
        // directly.
        return ((Debugging) getObjectFromDevice(Debugging.class, "Debugging")).getJdwpPortNumber();
    }

    public <L> void registerCallback(String name, Class<L> listenerType, L listener, String addMethod,
            String removeMethod) throws UeiProxyException {
        try {
            connection.registerCallback(name, listenerType, listener, addMethod, removeMethod);
        } catch (Exception e) {
            throw new UeiProxyException("Failed to register \"" + name + "\" listener of device " + deviceId + "!", e);
        }
    }

    public void unregisterCallback(String name, Object listener) {
        try {
            connection.unregisterCallback(name, listener);
        } catch (Exception e) {
            LOGGER.debug("Exception while unregistering \"" + name + "\" listener of device " + deviceId, e);
        }
    }

    public void addListener(DeviceControllerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceControllerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Echoes the device's standard output on this process's, while one user or more asks for it.
     */
    public synchronized void showDeviceOutput() {
        // The post-increment means only the call that moves the count from 0 to 1 opens the
        // output. Two calls leave outputUsers=2 with one DeviceOutput. The count rises even when
        // the device has no redirection and deviceOutput stays null.
        if (outputUsers++ > 0) {
            return;
        }
        try {
            OutputRedirection redirection =
                    (OutputRedirection) connection.findObject(OutputRedirection.class, "OutputRedirection");
            if (redirection != null) {
                deviceOutput = new DeviceOutput(redirection.getStdoutPortNumber(), System.out);
                deviceOutput.connect();
            }
        } catch (Exception e) {
            LOGGER.debug("No output of device " + deviceId, e);
            deviceOutput = null;
        }
    }

    public synchronized void hideDeviceOutput() {
        // A hide at zero is ignored, so the count never goes negative. Going from 2 to 1 keeps the
        // output open; from 1 to 0 disconnects it.
        if (outputUsers > 0 && --outputUsers == 0 && deviceOutput != null) {
            deviceOutput.disconnect();
            deviceOutput = null;
        }
    }

    /**
     * Has the network monitor attach before the application runs; the devices have none here.
     */
    public void waitForNetMonitorAttached() throws UeiProxyException {
        throw new UeiProxyException("Device " + deviceId + " has no network monitor!");
    }

    public void notifyDeviceDisconnected() {
        // Listeners run on the caller's thread, in the order they were added.
        for (DeviceControllerListener listener : listeners) {
            listener.deviceDisconnected(this);
        }
    }

    public void stop() {
        // The output is reset under the same lock as show and hide, so a later show starts again
        // from zero. The connection is closed and listeners are told only after the lock is
        // released, so show and hide calls from other threads are not held up meanwhile.
        synchronized (this) {
            if (deviceOutput != null) {
                deviceOutput.disconnect();
                deviceOutput = null;
            }
            outputUsers = 0;
        }
        connection.close();
        for (DeviceControllerListener listener : listeners) {
            listener.controllerStopped(this);
        }
    }
}
