/*
 * Publishes a MemoryMonitorAdapter around the device's MemoryMonitorService under the tool-side
 * service name. The adapter field also serves as the started flag. stop does nothing before start
 * has created the adapter; otherwise it stops the adapter and then unregisters it.
 */
package com.sun.jme.toolkit.bridge.memorymonitor;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;
import com.sun.jme.toolkit.remoting.bridge.JavameServiceBridge;

/**
 * Publishes the device's memory monitor in the tool's object server, as a MemoryMonitorAdapter.
 */
public final class MemoryMonitorBridge extends JavameServiceBridge {
    /**
     * Null until start has fetched the remote service and built the adapter.
     */
    private MemoryMonitorAdapter memoryMonitorAdapter;

    public void start() throws CommException {
        jmeRemotingService.registerObjectStubClass(jmeServiceName, MemoryMonitorService.class);
        memoryMonitorAdapter = new MemoryMonitorAdapter(
                jmeRemotingService.getRemoteObject(jmeServiceName, MemoryMonitorService.class));
        objectServer.registerObject(memoryMonitorAdapter, jseServiceName);
    }

    public void stop() {
        if (memoryMonitorAdapter == null) {
            return;
        }
        // The adapter is stopped before its name is released from the object server.
        memoryMonitorAdapter.stop();
        objectServer.unregisterObject(jseServiceName);
    }
}
