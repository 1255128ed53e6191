/*
 * start registers the ConnectionManagerService stub class, wraps the remote service in a
 * ConnectionManagerAdapter and registers that under the tool-side service name. stop unregisters
 * it only when start got that far.
 */
package com.sun.jme.toolkit.bridge.connmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.connmanager.ConnectionManagerService;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridge;

/**
 * Publishes the device's connection manager in the tool's object server.
 */
public final class ConnectionManagerBridge extends JavameServiceBridge {
    /**
     * Set only after registerObject returns, so a start that failed part way leaves stop with
     * nothing to do.
     */
    private boolean registered;

    public void start() throws CommException {
        jmeRemotingService.registerObjectStubClass(jmeServiceName, ConnectionManagerService.class);
        objectServer.registerObject(new ConnectionManagerAdapter(
                jmeRemotingService.getRemoteObject(jmeServiceName, ConnectionManagerService.class)), jseServiceName);
        registered = true;
    }

    public void stop() {
        if (registered) {
            objectServer.unregisterObject(jseServiceName);
        }
    }
}
