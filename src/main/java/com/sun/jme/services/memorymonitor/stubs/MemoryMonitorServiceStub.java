/*
 * Proxy for a remote memory monitor. setDataListener exports a local listener, while startMonitor
 * and stopMonitor send only method ids 1 and 2. All three share call, which finishes the command
 * and turns the reply into a normal return or a thrown exception. The remote side reaches the
 * listener through its MemoryMonitorDataListenerSkeleton, not through these replies.
 */
package com.sun.jme.services.memorymonitor.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;
import com.sun.jme.services.memorymonitor.skeletons.MemoryMonitorDataListenerSkeleton;

/**
 * Proxy of a device's memory monitor.
 */
public final class MemoryMonitorServiceStub extends BasicObjectStub implements MemoryMonitorService {
    public MemoryMonitorServiceStub() {
    }

    /**
     * Reply handling here matches the listener stub's.
     */
    private void call(int localRequestId) throws CommException {
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        responseInputStream.endRecvResponse(localRequestId);
        if (ex instanceof CommException)
            throw (CommException) ex;
        else if (ex instanceof RuntimeException)
            throw (RuntimeException) ex;
        else if (ex != null)
            throw new IllegalStateException();
    }

    //methodId 0: void setDataListener(MemoryMonitorDataListener)
    public void setDataListener(MemoryMonitorDataListener listener) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        // The listener itself stays local. It is registered with
        // MemoryMonitorDataListenerSkeleton, and only the resulting object id is sent; the remote
        // skeleton turns that id back into a stub.
        commandOutputStream.sendInt(skeletonRegistry.getOrRegisterObjectSkeleton(listener, MemoryMonitorDataListenerSkeleton.class));
        call(localRequestId);
    }

    //methodId 1: void startMonitor()
    public void startMonitor() throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(1);
        call(localRequestId);
    }

    //methodId 2: void stopMonitor()
    public void stopMonitor() throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(2);
        call(localRequestId);
    }
}
