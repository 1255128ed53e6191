/*
 * Holds the bridges built by JavameServicesBridgeFactory and starts or stops them together, in the
 * order they were added.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.remoting.CommException;

import java.util.LinkedList;
import java.util.List;

public final class JavameServicesBridge {

    private final List<JavameServiceBridge> serviceBridges;

    public JavameServicesBridge() {

        serviceBridges = new LinkedList<JavameServiceBridge>();
        
    }

    void addServiceBridge(JavameServiceBridge serviceBridge) {

        serviceBridges.add(serviceBridge);

    }

    /**
     * The first CommException ends the loop, so earlier bridges stay running while later ones
     * never start.
     */
    public void start() throws CommException {

        for (JavameServiceBridge serviceBridge : serviceBridges ) {
            serviceBridge.start();
        }
    }

    public void stop() {

        for (JavameServiceBridge serviceBridge : serviceBridges ) {
            serviceBridge.stop();
        }
    }

}
