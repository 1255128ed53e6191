/*
 * Names the object server after the device: once both setters have run, start reads the shared
 * counter's current value and sets the name to "device-" followed by that value. Stop does
 * nothing.
 */
package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device Object Server Manager
 */
public class DeviceObjectServerManager2 {

    private ObjectServer objectServer;
    private AtomicInteger deviceIdHolder;
    
    public void setObjectServer( ObjectServer val ) {
        
        objectServer = val;
    }
    
    public void setDeviceIdHolder( AtomicInteger val ) {
        
        deviceIdHolder = val;
    }
    
    public void start() throws Exception {
        
        objectServer.setName( "device-" + deviceIdHolder.get() );
        
    }
    
    public void stop() {
        
    }
}
