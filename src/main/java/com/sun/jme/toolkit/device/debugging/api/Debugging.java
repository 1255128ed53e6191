package com.sun.jme.toolkit.device.debugging.api;

/**
 * The local port a debugger attaches to for a device.
 */
public interface Debugging {
    int getJdwpPortNumber();
}
