/*
 * Builds one service bridge tied to an object server and remoting service.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

public interface JavameRemotingBridgeFactory {
    JavameServiceBridge createInstance(ObjectServer objectServer, JavameRemotingService jmeRemotingService);
}
