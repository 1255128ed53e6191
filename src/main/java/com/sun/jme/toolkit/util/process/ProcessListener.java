package com.sun.jme.toolkit.util.process;

/**
 * Told when the process of a runner has ended.
 */
public interface ProcessListener {
    void processTerminated(AbstractProcessRunner runner, int exitCode);
}
