package com.sun.jme.services.appmanager;

import com.sun.jme.remoting.CommException;

/**
 * Told when an application of the device changes its state.
 */
public interface AppStateObserver {
    void handleAppEvent(int appId, int newState) throws CommException;
}
