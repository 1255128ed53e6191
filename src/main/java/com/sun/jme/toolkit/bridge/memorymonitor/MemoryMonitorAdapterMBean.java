package com.sun.jme.toolkit.bridge.memorymonitor;

import com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener;

/**
 * Management interface of the memory monitor of a device, as the tool's processes see it.
 */
public interface MemoryMonitorAdapterMBean {
    void addDataListener(MemoryMonitorDataListener listener);

    void removeDataListener(MemoryMonitorDataListener listener);

    void startMonitor();

    void stopMonitor();
}
