/*
 * Keeps the per-service bridge factories, which each JavameServiceBridgeFactory adds in create and
 * removes in destroy, and combines their output into one JavameServicesBridge per call.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

import java.util.LinkedList;
import java.util.List;

public final class JavameServicesBridgeFactory {
    private final List<JavameRemotingBridgeFactory> serviceBridgeFactories;

    public JavameServicesBridgeFactory() {
        serviceBridgeFactories = new LinkedList<JavameRemotingBridgeFactory>();
    }

    public void addServiceBridgeFactory(JavameRemotingBridgeFactory serviceBridgeFactory) {
        serviceBridgeFactories.add(serviceBridgeFactory);
    }

    public void removeServiceBridgeFactory(JavameRemotingBridgeFactory serviceBridgeFactory) {
        // Removes only the first equal entry, so a factory added twice remains listed once.
        serviceBridgeFactories.remove(serviceBridgeFactory);
    }

    /**
     * Every registered factory, in registration order, builds a new bridge sharing the same object
     * server and remoting service; with no factories the result is empty and starting it does
     * nothing.
     */
    public JavameServicesBridge createInstance(ObjectServer objectServer, JavameRemotingService jmeRemotingService) {
        final JavameServicesBridge servicesBridge = new JavameServicesBridge();

        for (JavameRemotingBridgeFactory serviceBridgeFactory : serviceBridgeFactories ) {
            final JavameServiceBridge serviceBridge = serviceBridgeFactory.createInstance(objectServer, jmeRemotingService);
            servicesBridge.addServiceBridge(serviceBridge);
        }

        return servicesBridge;
    }

}
