package com.sun.jme.services.memorymonitor;

import com.sun.jme.remoting.CommException;

/**
 * Gets the memory monitor data of a device.
 */
public interface MemoryMonitorDataListener {
    void currentIsolateChanged(int isolateId) throws CommException;

    void processMemoryMonitorData(byte[] data) throws CommException;
}
