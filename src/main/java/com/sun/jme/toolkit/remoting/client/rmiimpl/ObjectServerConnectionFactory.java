/*
 * Keeps the registry host, port and retry settings given through its setters. Each openConnection
 * call copies them into a new ObjectServerConnectionImpl, starts it and returns it, so nothing is
 * cached or shared between connections.
 */
package com.sun.jme.toolkit.remoting.client.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

/**
 * Opens connections to the object servers registered in one RMI registry.
 */
public class ObjectServerConnectionFactory {
    /**
     * A field that is never set stays at its default (null host, port 0, count 0, delay 0) and is
     * passed on to the connection as it is.
     */
    private String rmiRegistryHost;
    private int rmiRegistryPort;
    /**
     * The attempt count and the delay are forwarded unchanged; what they do is decided by the
     * connection's start.
     */
    private int connectionAttemptCount;
    private long connectionAttemptDelay;

    public void setRmiRegistryHost(String rmiRegistryHost) {
        this.rmiRegistryHost = rmiRegistryHost;
    }

    public void setRmiRegistryPort(int rmiRegistryPort) {
        this.rmiRegistryPort = rmiRegistryPort;
    }

    public void setConnectionAttemptCount(int connectionAttemptCount) {
        this.connectionAttemptCount = connectionAttemptCount;
    }

    public void setConnectionAttemptDelay(long connectionAttemptDelay) {
        this.connectionAttemptDelay = connectionAttemptDelay;
    }

    /**
     * @return a started connection to the object server of that name
     */
    protected ObjectServerConnection openConnection(String name) throws Exception {
        ObjectServerConnectionImpl connection = new ObjectServerConnectionImpl();
        connection.setRmiRegistryHost(rmiRegistryHost);
        connection.setRmiRegistryPort(rmiRegistryPort);
        connection.setConnectionAttemptCount(connectionAttemptCount);
        connection.setConnectionAttemptDelay(connectionAttemptDelay);
        // The name picks which object server in the registry this connection reaches.
        connection.setName(name);
        // The connection is started before it is returned; an exception from start propagates out
        // of openConnection and no connection is returned.
        connection.start();
        return connection;
    }
}
