package com.sun.jme.toolkit.remoting.client.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

/**
 * rmi specific client side object server connection factory. used to connect to devices on remote systems.
 */
public class DeviceConnectionManagerImpl extends ObjectServerConnectionFactory implements DeviceConnectionManager {

    public ObjectServerConnection openDeviceConnection(int displayId) throws Exception {
        // The connection name is derived from the display id, e.g. displayId 3 gives "device-3".
        return openConnection("device-" + displayId);
    }
}
