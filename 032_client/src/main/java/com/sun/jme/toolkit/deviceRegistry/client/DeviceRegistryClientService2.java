package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import org.apache.log4j.Logger;

/**
 * Talk to the DeviceManager to obtain a device id.
 */
public class DeviceRegistryClientService2 implements DeviceIdHolder {

    private static final Logger LOGGER =
            Logger.getLogger(DeviceRegistryClientService2.class);
    
    // Configurable dependencies
    private ObjectServerConnection deviceManagerConnection;
    private String deviceName;

    // Internal private state
    private transient DeviceManager deviceManager;
    /**
     * Stays 0 until start obtains an ID, and keeps its last value after stop.
     */
    private transient int deviceId;

    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    /** 
     * Sets name of the device under which it will be registered in a manager
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** {@inheritDoc} */
    public int getDeviceId() {
        return deviceId;
    }

    /** Device is obtained dynamically from DeviceManager, setting is unsupported */
    public void setDeviceId(int deviceId) {
        // The ID comes only from the DeviceManager during start, so outside callers cannot set it.
        throw new UnsupportedOperationException();
    }

    /**
     * deviceName is not checked and goes into the RegistrationData as it is, even if null.
     */
    public void start() throws Exception {
        LOGGER.debug("Starting... ");

        if (deviceManagerConnection == null) {
            throw new IllegalStateException(
                "deviceManagerConnection is not configured, cannot start");
        }

        deviceManager = (DeviceManager) deviceManagerConnection.findObject(
            DeviceManager.class, "DeviceManager");

        // ask the DeviceManager to allocate device ID for us
        deviceId = deviceManager.allocateDeviceId(new RegistrationData(deviceName, null));
        LOGGER.debug("Obtained device ID " + deviceId);
    }

    public void stop() throws Exception {
        // Skips the release when start never got as far as the lookup, or when stop has already
        // run.
        if (deviceManager == null) {
            return;
        }

        deviceManager.releaseDeviceId(deviceId);
        LOGGER.debug("Released device ID " + deviceId);
        // Cleared so a repeated stop does not release the same ID twice.
        deviceManager = null;
    }
}
