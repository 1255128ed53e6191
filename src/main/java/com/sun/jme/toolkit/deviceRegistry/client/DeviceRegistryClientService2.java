/*
 * Obtains a device ID from the remote device manager and keeps it as its own value, since the
 * class itself is an AtomicInteger. Start looks up the object named "DeviceManager", asks it to
 * allocate an ID for the configured device name, and stores the result with set. Stop passes the
 * stored value back through releaseDeviceId.
 */
package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Device Registry Client Service 
 */
public class DeviceRegistryClientService2 extends AtomicInteger {
    
    private static final Logger LOGGER = Logger.getLogger( DeviceRegistryClientService2.class );      
        
    private ObjectServerConnection deviceManagerConnection;  
    private String deviceName;
    private transient DeviceManager deviceManager;
        
    
    public void setDeviceManagerConnection( ObjectServerConnection val ) {
        
        deviceManagerConnection = val;
        
    }

    public void setDeviceName( String val ) {
     
        deviceName = val;
    }
    
    public void start() throws Exception {
        
        // Only the connection is checked here; a null device name is passed into RegistrationData
        // as it is.
        if ( deviceManagerConnection == null ) {
            throw( new IllegalStateException("deviceManagerConnection is not configured, cannot start") );
        }

        deviceManager = (DeviceManager) deviceManagerConnection.findObject(DeviceManager.class, "DeviceManager");
        set( deviceManager.allocateDeviceId( new RegistrationData( deviceName, null ) ) );
         
        LOGGER.debug("Obtained device ID " + get() );        
    }
    
    
    public void stop() throws Exception {
        
        // Null before start has looked up the manager, or after an earlier stop.
        if ( deviceManager == null ) {
            // nothing to do
            return;
        }
        
        deviceManager.releaseDeviceId( get() );
        
        // The stored ID is left in place after release, so it can still be logged and read.
        LOGGER.debug("Released device ID " + get() );
        // Clearing the reference makes a repeated stop return early rather than releasing the ID
        // again.
        deviceManager = null;
    }
}
