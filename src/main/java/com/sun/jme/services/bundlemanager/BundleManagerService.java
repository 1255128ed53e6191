/*
 * Declares the remote operations of a device's bundle manager, keyed by a long bundle id.
 * installBundle returns an id, and the per-bundle calls take one. Observers are added and removed
 * through the paired methods.
 */
package com.sun.jme.services.bundlemanager;

import com.sun.jme.remoting.CommException;

/**
 * The bundle manager of a device: installs, starts, stops and uninstalls bundles, and reports
 * their state changes.
 */
public interface BundleManagerService {
    /**
     * The observer's event carries only a bundle id; the state itself is read through
     * getBundleState.
     */
    void addBundleStateObserver(BundleStateObserver observer) throws CommException;

    String getBundleName(long bundleId) throws CommException;

    int getBundleState(long bundleId) throws CommException;

    String getBundleSymbolicName(long bundleId) throws CommException;

    long installBundle(String location) throws CommException;

    boolean isSystemBundle(long bundleId) throws CommException;

    long[] listInstalledBundles() throws CommException;

    void removeBundleStateObserver(BundleStateObserver observer) throws CommException;

    void startBundle(long bundleId) throws CommException;

    void stopBundle(long bundleId) throws CommException;

    void uninstallBundle(long bundleId) throws CommException;
}
