/*
 * Presents the device's ConnectionManagerService as the tool's ConnectionManager. Each call is
 * passed on. A device-side JmeConnectionException becomes a ConnectionException with the same
 * message. A CommException becomes an unchecked RuntimeException, because the ConnectionManager
 * methods declare only ConnectionException.
 */
package com.sun.jme.toolkit.bridge.connmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.connmanager.ConnectionManagerService;
import com.sun.jme.services.connmanager.JmeConnectionException;
import com.sun.jme.toolkit.device.connmanager.api.ConnectionException;

/**
 * The device's connection manager for the tool's processes.
 */
public class ConnectionManagerAdapter implements ConnectionManagerAdapterMBean {
    /**
     * Remote stub handed in by ConnectionManagerBridge.start.
     */
    private final ConnectionManagerService connectionManagerJmeService;

    public ConnectionManagerAdapter(ConnectionManagerService connectionManagerJmeService) {
        this.connectionManagerJmeService = connectionManagerJmeService;
    }

    public void checkConnection() throws ConnectionException {
        try {
            connectionManagerJmeService.checkConnection();
        } catch (JmeConnectionException e) {
            throw new ConnectionException(e.getMessage());
        } catch (CommException e) {
            // Only the message is carried over; the CommException is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    public void initializeConnection() throws ConnectionException {
        try {
            connectionManagerJmeService.initializeConnection();
        } catch (JmeConnectionException e) {
            throw new ConnectionException(e.getMessage());
        } catch (CommException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
