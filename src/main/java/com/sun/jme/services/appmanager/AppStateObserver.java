package com.sun.jme.services.appmanager;

import com.sun.jme.remoting.CommException;

/**
 * Told when an application of the device changes its state, and of the application manager's
 * events (for example 20: the VM's total and used memory, two big-endian ints).
 */
public interface AppStateObserver {
    void handleAppEvent(int appId, int newState) throws CommException;

    void handleAmsEvent(byte[] data, int event) throws CommException;
}
