/*
 * start fetches the device's AppManagerService, wraps it in an AppManagerAdapter registered under
 * the tool-side name, and subscribes the adapter to the device's application state changes. stop
 * undoes this in reverse order: it unsubscribes, then unregisters.
 */
package com.sun.jme.toolkit.bridge.midletmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridge;

/**
 * Publishes the device's application manager in the tool's object server, as an
 * AppManagerAdapter that gets the device's application events.
 */
public final class AppManagerBridge extends JavameServiceBridge {
    private AppManagerAdapter appManagerAdapter;
    /**
     * Null until start has the remote stub; stop takes null to mean start never got that far.
     */
    private AppManagerService appManagerJmeService;

    public void start() throws CommException {
        jmeRemotingService.registerObjectStubClass(jmeServiceName, AppManagerService.class);
        appManagerJmeService = jmeRemotingService.getRemoteObject(jmeServiceName, AppManagerService.class);
        appManagerAdapter = new AppManagerAdapter(appManagerJmeService);
        // The adapter is registered before it is subscribed, so it is already published when the
        // first application event arrives.
        objectServer.registerObject(appManagerAdapter, jseServiceName);
        try {
            appManagerJmeService.addAppStateObserver(appManagerAdapter);
        } catch (AppManagerServiceException e) {
            // A refused subscription is rethrown as CommException with its cause, and the adapter
            // stays registered.
            throw new CommException(e.getMessage(), e);
        }
    }

    public void stop() {
        if (appManagerJmeService == null) {
            return;
        }
        try {
            // Every failure is ignored here, so the unregister below always runs.
            appManagerJmeService.removeAppStateObserver(appManagerAdapter);
        } catch (Exception e) {
            // the device may be gone
        }
        objectServer.unregisterObject(jseServiceName);
    }
}
