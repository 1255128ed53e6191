package com.sun.jme.toolkit.device.appmanager.api;

/**
 * Listener notified of application and AMS events.
 */
public interface AppEventListener {

    /**
     * Called when an application event occurs.
     */
    public void handleAppEvent(int appId,
                               String timeStamp,
                               int reason);

    /**
     * Called for AMS events, with the event's bytes and its event code.
     */
    public void handleAmsEvent(byte[] data,
			       int event);

}
