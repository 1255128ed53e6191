package com.sun.jme.toolkit.device.outputredirect.api;

/**
 * The local ports that carry a device's standard output and error.
 */
public interface OutputRedirection {
    int getStdoutPortNumber();

    int getStderrPortNumber();
}
