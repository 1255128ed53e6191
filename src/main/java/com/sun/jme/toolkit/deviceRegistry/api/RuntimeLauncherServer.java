package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * A RuntimeLauncherServer interface is notified when runtime instances terminate.
 */
public interface RuntimeLauncherServer {

    /**
     * Notify the server that a runtime instance terminated.
     *
     * @param aDeviceId the device ID
     * @param aStatus the status of the runtime termination
     */
    int terminated(int aDeviceId, int aStatus);
}
