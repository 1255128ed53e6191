package com.sun.jme.toolkit.remoting.client.api;

/**
 * Standard interface a IO Device's connection manager must implement.
 */
public interface DeviceConnectionManager
{
    /**
     * Open a connection to the server on the given device port.
     * 
     * @param devicePort The port the server is listening on.
     * @return A connection that can be used to inquire the object server.
     * @throws Exception Error communication with the server.
     */
    public ObjectServerConnection openDeviceConnection( int devicePort )
        throws Exception;
}
