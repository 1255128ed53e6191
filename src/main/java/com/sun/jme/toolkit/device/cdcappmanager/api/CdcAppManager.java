package com.sun.jme.toolkit.device.cdcappmanager.api;

/**
 * Starts CDC applications on a device and tells listeners when they end.
 */
public interface CdcAppManager {
    /**
     * Starts the main class with its arguments and the VM arguments it needs (for example
     * "-classpath", PATH); returns the application id.
     */
    int startCdcApplication(String mainClass, String[] arguments, String[] vmArguments);

    void addCdcAppEventListener(CdcAppEventListener listener);

    void removeCdcAppEventListener(CdcAppEventListener listener);
}
