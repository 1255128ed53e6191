package com.sun.jme.toolkit.device.memorymonitor.api;

/**
 * Notified when the memory monitor data can't be parsed.
 */
public interface FailureListener {

    /**
     * Called on the parser thread, once for each record that throws.
     */
    void failureOcurred();
}
