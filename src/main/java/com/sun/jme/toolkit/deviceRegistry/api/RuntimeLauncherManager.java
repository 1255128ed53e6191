package com.sun.jme.toolkit.deviceRegistry.api;

/**
 * A RuntimeLauncherManager interface manages runtime launcher listeners.
 */
public interface RuntimeLauncherManager extends RuntimeLauncherServer {

    /**
     * Adds a runtime launcher listener.
     *
     * @param aListener the listener that wishes to listen runtime launcher
     */
    void addRuntimeLauncherListener(RuntimeLauncherListener aListener);

    /**
     * Removes a runtime launcher listener.
     *
     * @param aListener the listener to be removed
     */
    void removeRuntimeLauncherListener(RuntimeLauncherListener aListener);
}
