package com.sun.jme.toolkit.util.parmon;

/**
 * Told by the ParentProcessMonitor when the parent process has ended.
 */
public interface ParentProcessListener {
    void processTerminated();
}
