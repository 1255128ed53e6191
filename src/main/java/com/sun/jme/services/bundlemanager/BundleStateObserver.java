package com.sun.jme.services.bundlemanager;

import com.sun.jme.remoting.CommException;

/**
 * Told when a bundle of the device changes its state.
 */
public interface BundleStateObserver {
    void handleBundleEvent(long bundleId) throws CommException;
}
