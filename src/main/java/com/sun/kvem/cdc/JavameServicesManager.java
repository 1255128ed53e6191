/*
 * Owns the lifecycle of a services bridge between an object server and a remoting service. start()
 * builds the bridge through the factory and starts it, and stop() stops it and drops the
 * reference. The factory, object server and remoting service are injected by setters before
 * start().
 */
package com.sun.kvem.cdc;

import com.sun.jme.toolkit.remoting.bridge.JavameRemotingService;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridge;
import com.sun.jme.toolkit.remoting.bridge.JavameServicesBridgeFactory;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

public class JavameServicesManager {

    private JavameServicesBridgeFactory javameServicesBridgeFactory;
    private JavameRemotingService javameRemotingService;
    private ObjectServer objectServer;
    private JavameServicesBridge javameServicesBridge;

    public void setJavameRemotingService(JavameRemotingService javameRemotingService) {
        this.javameRemotingService = javameRemotingService;
    }

    public void setObjectServer(ObjectServer objectServer) {
        this.objectServer = objectServer;
    }

    public void setJavameServicesBridgeFactory(JavameServicesBridgeFactory javameServicesBridgeFactory) {
        this.javameServicesBridgeFactory = javameServicesBridgeFactory;
    }

    public void start() throws Exception {
        // Without a remoting service no bridge is created, so a later stop() finds a null bridge
        // and returns at once.
        if (javameRemotingService == null) {
            // no remoting service set
            return ;
        }

        //create a javame services bridge
        javameServicesBridge = javameServicesBridgeFactory.createInstance(objectServer, javameRemotingService);
        //start javame services bridge
        javameServicesBridge.start();
    }

    public void stop() {
        if (javameServicesBridge == null) {
            return;
        }
        //stop javame services bridge
        javameServicesBridge.stop();
        // Clearing the field makes a repeated stop() a no-op and lets a later start() build a
        // fresh bridge.
        javameServicesBridge = null;
    }
}
