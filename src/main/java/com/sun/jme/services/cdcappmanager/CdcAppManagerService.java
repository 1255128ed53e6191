/*
 * Declares operations to start an application from a main class, arguments and environment, and to
 * add or remove its state observers; each may throw CommException.
 */
package com.sun.jme.services.cdcappmanager;

import com.sun.jme.remoting.CommException;

public interface CdcAppManagerService {

    int startCdcApplication(String mainClass, String[] args, String[] environment)
        throws CommException;

    void addCdcAppStateObserver(CdcAppStateObserver observer) throws CommException;

    void removeCdcAppStateObserver(CdcAppStateObserver observer) throws CommException;
}
