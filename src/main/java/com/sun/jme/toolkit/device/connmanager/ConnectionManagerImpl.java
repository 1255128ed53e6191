package com.sun.jme.toolkit.device.connmanager;

/**
 * The connection manager of an emulator process: the emulator runs on this machine and answers
 * through its object server, so a connection needs no setting up, and a call that arrives shows
 * that it is up.
 */
public class ConnectionManagerImpl implements ConnectionManagerImplMBean {
    public void initializeConnection() {
    }

    public void checkConnection() {
    }
}
