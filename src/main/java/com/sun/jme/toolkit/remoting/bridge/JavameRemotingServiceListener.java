/*
 * Told when a JavameRemotingService first closes its socket.
 */
package com.sun.jme.toolkit.remoting.bridge;

public interface JavameRemotingServiceListener {

    void serviceStopped(JavameRemotingService jmeRemotingService);
}
