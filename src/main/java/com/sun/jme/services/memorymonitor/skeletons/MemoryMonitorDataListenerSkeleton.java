/*
 * Decodes calls from MemoryMonitorDataListenerStub and hands them to the local listener: id 0
 * carries an isolate id, and id 1 carries a length-prefixed byte array. All arguments are read
 * before endRecvCommand. After that the local call runs, and its outcome is written as the
 * response for the same request id.
 */
package com.sun.jme.services.memorymonitor.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;

/**
 * Dispatcher of the tool's memory monitor data listener.
 */
public final class MemoryMonitorDataListenerSkeleton extends BasicObjectSkeleton {
    protected MemoryMonitorDataListener getLocalObject() {
        return (MemoryMonitorDataListener) localObject;
    }

    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        int isolateId = 0;
        byte[] data = null;
        if (methodId == 0) {
            isolateId = commandInputStream.recvInt();
        } else if (methodId == 1) {
            int length = commandInputStream.recvInt();
            // This check sits outside the try, so a length below -1 throws
            // IllegalArgumentException out of processNextCommand instead of returning it as a
            // response.
            if (length < -1) {
                throw new IllegalArgumentException("Invalid array length: " + length);
            }
            // A length of -1 leaves data null and 0 gives an empty array, matching the stub's
            // encoding. A length of 3 reads exactly three bytes.
            if (length >= 0) {
                data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = commandInputStream.recvByte();
                }
            }
        } else {
            return;
        }
        commandInputStream.endRecvCommand(localRequestId);
        try {
            if (methodId == 0) {
                getLocalObject().currentIsolateChanged(isolateId);
            } else {
                getLocalObject().processMemoryMonitorData(data);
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
