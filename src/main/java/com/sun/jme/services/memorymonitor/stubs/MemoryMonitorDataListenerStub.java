/*
 * Sends listener callbacks to the remote MemoryMonitorDataListenerSkeleton. Each public method
 * opens a command and writes its method id and arguments. It then leaves closing the command and
 * waiting for the reply to call.
 */
package com.sun.jme.services.memorymonitor.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;

/**
 * Proxy handed to the memory monitor in place of the tool's data listener.
 */
public final class MemoryMonitorDataListenerStub extends BasicObjectStub implements MemoryMonitorDataListener {
    public MemoryMonitorDataListenerStub() {
    }

    /**
     * Expects the command to be open with its arguments written. It closes the command and waits
     * for the reply to the same request id. A CommException or RuntimeException is rethrown
     * unchanged, and any other checked exception becomes an IllegalStateException.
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

    //methodId 0: void currentIsolateChanged(int)
    public void currentIsolateChanged(int isolateId) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        commandOutputStream.sendInt(isolateId);
        call(localRequestId);
    }

    //methodId 1: void processMemoryMonitorData(byte[]), sent as its length (-1 for null) and bytes
    public void processMemoryMonitorData(byte[] data) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(1);
        // A null array sends -1 and no bytes, because the loop condition also checks data. For
        // example, {1, 2} is sent as 2, 1, 2.
        commandOutputStream.sendInt(data == null ? -1 : data.length);
        for (int i = 0; data != null && i < data.length; i++) {
            commandOutputStream.sendByte(data[i]);
        }
        call(localRequestId);
    }
}
