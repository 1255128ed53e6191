/*
 * Registers the device with the remote registration service. Start looks up the object named
 * "DeviceRegistrationManager" on the device-manager connection and reports the counter's current
 * value as a registered device. Stop reports the counter's value at that time as unregistered.
 * Both setters must run before start.
 */
package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device Registration
 */
public class DeviceRegistrator2 {
    
    private transient ObjectServerConnection deviceManagerConnection;
    private transient AtomicInteger deviceIdHolder;
    private transient DeviceRegistration deviceRegistration;
    
    
    public void setDeviceManagerConnection( ObjectServerConnection val ) {
     
        deviceManagerConnection = val;
    }
    
    public void setDeviceIdHolder( AtomicInteger val ) {
        
        deviceIdHolder = val;
    }
    
    public void start() throws Exception {
        
        deviceRegistration =
                (DeviceRegistration) deviceManagerConnection.findObject(DeviceRegistration.class, "DeviceRegistrationManager");
        
        // A failed lookup ends start with an exception before any registration, so no reference is
        // kept and a later stop returns early.
        if ( deviceRegistration == null) {
            throw( new IllegalStateException("Cannot find DeviceRegistrationManager in device manager, cannot start!") );
        }

        deviceRegistration.registeredDevice( deviceIdHolder.get() );
    }
    
    public void stop() throws Exception {
        
        if ( deviceRegistration == null) {
            // not registered, nothing to do
            return;
        }
        deviceRegistration.unregisteredDevice(  deviceIdHolder.get() );
        // Clearing the reference makes a repeated stop call return early instead of unregistering
        // twice.
        deviceRegistration = null;
    }
}
