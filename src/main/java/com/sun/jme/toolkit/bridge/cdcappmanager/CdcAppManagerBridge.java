/*
 * Wires a remote CDC application manager into the local object server. Start looks up the remote
 * service stub, wraps it in an adapter and publishes the adapter under the local service name. It
 * then subscribes the adapter to the service's state events. Stop removes that subscription and
 * then the registration.
 */
package com.sun.jme.toolkit.bridge.cdcappmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.cdcappmanager.CdcAppManagerService;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridge;

public final class CdcAppManagerBridge extends JavameServiceBridge {

    private CdcAppManagerAdapter cdcAppManagerAdapter;
    private CdcAppManagerService cdcAppManagerJmeService;
    
    public void start() throws CommException {
        jmeRemotingService.registerObjectStubClass(jmeServiceName, CdcAppManagerService.class);
        cdcAppManagerJmeService = (CdcAppManagerService) jmeRemotingService.getRemoteObject(
                jmeServiceName, CdcAppManagerService.class);
        
        cdcAppManagerAdapter = new CdcAppManagerAdapter(cdcAppManagerJmeService);
        objectServer.registerObject(cdcAppManagerAdapter, jseServiceName);
        cdcAppManagerJmeService.addCdcAppStateObserver(cdcAppManagerAdapter);
    }

    public void stop() {
        // A bridge whose start failed, or that never started, has nothing to undo.
        if (cdcAppManagerJmeService == null) {
            return;
        }
        try {
            // Failure here is ignored, so the local unregistration below still runs.
            cdcAppManagerJmeService.removeCdcAppStateObserver(cdcAppManagerAdapter);
        } catch (CommException ex) {
            // failure to remove the observer is ignored
        }
        objectServer.unregisterObject(jseServiceName);
    }      
}
