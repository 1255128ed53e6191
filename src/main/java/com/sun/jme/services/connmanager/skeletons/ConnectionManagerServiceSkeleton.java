/*
 * Receives commands for the device's connection manager and reads the method id. It calls
 * checkConnection for 0 and initializeConnection for 1 on the local object. Neither method takes
 * arguments, so the command is closed right after the id.
 */
package com.sun.jme.services.connmanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.connmanager.ConnectionManagerService;

/**
 * Dispatcher of the device's connection manager; ids as ConnectionManagerServiceStub sends them.
 */
public final class ConnectionManagerServiceSkeleton extends BasicObjectSkeleton {
    protected ConnectionManagerService getLocalObject() {
        return (ConnectionManagerService) localObject;
    }

    //methodId 0: void checkConnection(), 1: void initializeConnection()
    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        if (methodId != 0 && methodId != 1) {
            return;
        }
        commandInputStream.endRecvCommand(localRequestId);
        // Any exception from the local call, JmeConnectionException included, is sent back in a
        // response that carries its remote exception id instead of leaving this method. On success
        // only the no-exception marker is sent.
        try {
            if (methodId == 0) {
                getLocalObject().checkConnection();
            } else {
                getLocalObject().initializeConnection();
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
