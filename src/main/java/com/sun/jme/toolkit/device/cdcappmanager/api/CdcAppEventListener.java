package com.sun.jme.toolkit.device.cdcappmanager.api;

/**
 * Told when a CDC application has ended.
 */
public interface CdcAppEventListener {
    /**
     * @param appId the id of the application, as text
     */
    void handleCdcAppEvent(String appId);
}
