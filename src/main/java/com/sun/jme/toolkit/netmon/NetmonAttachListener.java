package com.sun.jme.toolkit.netmon;

/**
 * Told when a network monitor attaches to the device.
 */
public interface NetmonAttachListener {
    void attached();
}
