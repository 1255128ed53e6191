package com.sun.kvem.midp;

/**
 * The device's vibration as the tool's other processes reach it (object "MediaBridge").
 */
public interface MediaBridgeMBean {

    /**
     * Reports the vibration on (a duration) or off (0).
     */
    boolean vibrate(int duration);
}
