package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

/**
 * Gives the configured ObjectServer a device-related name.
 * <p>
 * On start the ObjectServer is renamed to "device-XX", where XX is the
 * device ID taken from the configured DeviceIdHolder.
 */
public class DeviceObjectServerManager2 {
    private ObjectServer objectServer;
    private DeviceIdHolder deviceIdHolder;
    
    public void setObjectServer(ObjectServer objectServer) {
        this.objectServer = objectServer;
    }
    
    public void setDeviceIdHolder(DeviceIdHolder deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }
    
    /**
     * Both setters must be called first. The ID is appended as plain decimal, so ID 7 gives
     * "device-7" with no padding.
     */
    public void start() throws Exception {        
        objectServer.setName("device-" +
            deviceIdHolder.getDeviceId());        
    }   
    
    /**
     * Nothing to undo here; the server keeps its device name after stop.
     */
    public void stop() {
        
    }
}
