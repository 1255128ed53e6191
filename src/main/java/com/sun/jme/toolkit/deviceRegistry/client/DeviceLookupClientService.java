package com.sun.jme.toolkit.deviceRegistry.client;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

/**
 * Device id of a device started by hand: the id of the device that the DeviceManager already
 * holds under the device's name (a device of an emulator adapter), which stays registered at
 * stop; for a name it does not hold, an id allocated as DeviceRegistryClientService2 does and
 * released at stop.
 */
public class DeviceLookupClientService extends DeviceRegistryClientService2 {

    private ObjectServerConnection deviceManagerConnection;
    private String deviceName;
    private transient boolean allocated;

    public void setDeviceManagerConnection( ObjectServerConnection val ) {
        super.setDeviceManagerConnection( val );
        deviceManagerConnection = val;
    }

    public void setDeviceName( String val ) {
        super.setDeviceName( val );
        deviceName = val;
    }

    public void start() throws Exception {
        int id = ( (DeviceManager) deviceManagerConnection.findObject(DeviceManager.class, "DeviceManager") )
                .lookupDeviceId( deviceName );
        allocated = id == -1;
        if ( allocated ) {
            super.start();
        } else {
            set( id );
        }
    }

    public void stop() throws Exception {
        if ( allocated ) {
            super.stop();
        }
    }
}
