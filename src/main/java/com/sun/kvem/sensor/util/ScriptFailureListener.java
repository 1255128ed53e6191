package com.sun.kvem.sensor.util;

/**
 * Told when a sensor script cannot go on.
 */
public interface ScriptFailureListener {
    void failure(Throwable e);
}
