/*
 * Looks up the remote DeviceRegistration named "DeviceRegistrationManager" over the device manager
 * connection, reports the held device ID as registered on start, and reports it unregistered on
 * stop. Both setters must be called before start.
 */
package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

/**
 * Registers the device with the device manager's DeviceRegistrationManager
 * on start and unregisters it on stop.
 */
public class DeviceRegistrator2 {
    private transient ObjectServerConnection deviceManagerConnection;
    private transient DeviceIdHolder deviceIdHolder;
    private transient DeviceRegistration deviceRegistration;
    
    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }
    
    public void setDeviceIdHolder(DeviceIdHolder deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }
    
    public void start() throws Exception {
        deviceRegistration = (DeviceRegistration)
            deviceManagerConnection.findObject(DeviceRegistration.class, "DeviceRegistrationManager");
        // Fails early with a clear message instead of a later NullPointerException; the field
        // stays null, so stop then does nothing.
        if (deviceRegistration == null) {
            throw new IllegalStateException("Cannot find DeviceRegistrationManager in device manager, cannot start!");
        }
        
        deviceRegistration.registeredDevice(deviceIdHolder.getDeviceId());
    }
    
    public void stop() throws Exception {
        // Returns when start never ran or found no manager; clearing the field after unregistering
        // makes a repeated stop do nothing.
        if (deviceRegistration == null) { 
            return;
        }
        
        deviceRegistration.unregisteredDevice(deviceIdHolder.getDeviceId());
        deviceRegistration = null;
    }
}
