package com.sun.jme.toolkit.devicedetection.rapiclient;

/**
 * This interface must be implemented to receive device connection updates
 * from the <code>RapiClientService</code>.
 */
public interface RapiConnectionListener {

    /**
     * Called whenever a connection is established.
     * @param connectionInfo The connection information related to the connection.
     */
    void deviceConnected(final ConnectionInfo connectionInfo);

    /**
     * Called whenever a device disconnects.
     * @param deviceName The device name from the connection that was just removed.
     */
    void deviceDisconnected(final String deviceName);
}
