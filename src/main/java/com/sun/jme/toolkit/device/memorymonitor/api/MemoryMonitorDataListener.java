package com.sun.jme.toolkit.device.memorymonitor.api;

/**
 * Gets the memory monitor data of a device as it arrives: packets of the binary record stream,
 * and the isolate they now concern.
 */
public interface MemoryMonitorDataListener {
    void processMemoryMonitorData(byte[] data);

    void currentIsolateChanged(int isolateId);
}
