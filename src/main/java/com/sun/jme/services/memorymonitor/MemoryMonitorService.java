package com.sun.jme.services.memorymonitor;

import com.sun.jme.remoting.CommException;

/**
 * The memory monitor of a device: sends its data to the listener set while it monitors.
 */
public interface MemoryMonitorService {
    /**
     * @param listener the listener, or null for none
     */
    void setDataListener(MemoryMonitorDataListener listener) throws CommException;

    void startMonitor() throws CommException;

    void stopMonitor() throws CommException;
}
