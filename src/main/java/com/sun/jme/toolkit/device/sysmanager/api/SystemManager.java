package com.sun.jme.toolkit.device.sysmanager.api;

/**
 * The running emulator process, as the device manager controls it.
 */
public interface SystemManager {
    /** Ends the emulator with the exit code. */
    void exit(int exitCode);
}
