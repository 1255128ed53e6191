/*
 * Dispatches the memory monitor's three commands to the local service: 0 sets the data listener, 1
 * starts monitoring and 2 stops it. Only id 0 has an argument, the object id of a listener
 * exported by the caller.
 */
package com.sun.jme.services.memorymonitor.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;
import com.sun.jme.services.memorymonitor.stubs.MemoryMonitorDataListenerStub;

/**
 * Dispatcher of a device's memory monitor.
 */
public final class MemoryMonitorServiceSkeleton extends BasicObjectSkeleton {
    protected MemoryMonitorService getLocalObject() {
        return (MemoryMonitorService) localObject;
    }

    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        MemoryMonitorDataListener listener = null;
        if (methodId == 0) {
            // The stub registry turns the incoming object id into a MemoryMonitorDataListenerStub.
            // The local service therefore reaches the caller's listener through the connection
            // whenever it calls it.
            listener = (MemoryMonitorDataListener) stubRegistry.getOrRegisterObjectStub(
                    commandInputStream.recvInt(), MemoryMonitorDataListenerStub.class);
        } else if (methodId != 1 && methodId != 2) {
            return;
        }
        commandInputStream.endRecvCommand(localRequestId);
        // Exceptions from the service go back to the caller as exception responses.
        try {
            if (methodId == 0) {
                getLocalObject().setDataListener(listener);
            } else if (methodId == 1) {
                getLocalObject().startMonitor();
            } else {
                getLocalObject().stopMonitor();
            }
            responseOutputStream.beginSendResponse(localRequestId);
            sendNoExceptionResponse();
            responseOutputStream.endSendResponse(localRequestId);
        } catch (Exception ex) {
            responseOutputStream.beginSendResponse(localRequestId);
            sendExceptionResponse(getRemoteExceptionId(ex), ex);
            responseOutputStream.endSendResponse(localRequestId);
        }
    }
}
