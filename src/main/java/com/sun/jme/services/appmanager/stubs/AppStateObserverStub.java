/*
 * Forwards the application manager's two observer callbacks to a remote object over the command
 * and response streams of BasicObjectStub. Each call opens a command for objectId and writes a
 * method id (0 or 1) and its arguments in a fixed order. It then closes the command, blocks for
 * the response with the same request id, and rethrows any exception the remote side reported.
 */
package com.sun.jme.services.appmanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppStateObserver;

/**
 * Proxy handed to the application manager in place of a caller's observer.
 */
public final class AppStateObserverStub extends BasicObjectStub implements AppStateObserver {
    public AppStateObserverStub() {
    }

    //methodId 0: void handleAppEvent(int, int)
    public void handleAppEvent(int appId, int newState) throws CommException {
        // The request id returned here ties this command to its response, and the same id is
        // passed to each later begin and end call.
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        commandOutputStream.sendInt(appId);
        commandOutputStream.sendInt(newState);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        // The response is closed before the exception is examined, so the session ends on both
        // paths. A CommException or RuntimeException is rethrown as received; any other checked
        // exception becomes an IllegalStateException without the original.
        Exception ex = recvExceptionResponse();
        responseInputStream.endRecvResponse(localRequestId);
        if (ex instanceof CommException)
            throw (CommException) ex;
        else if (ex instanceof RuntimeException)
            throw (RuntimeException) ex;
        else if (ex != null)
            throw new IllegalStateException();
    }

    //methodId 1: void handleAmsEvent(byte[], int)
    public void handleAmsEvent(byte[] data, int event) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(1);
        // A null array is sent as -1 and an empty array as 0, so the receiver can tell them apart.
        // For example, data {7, 9} with event 4 goes out as 1, 2, 7, 9, 4.
        if (data == null) {
            commandOutputStream.sendInt(-1);
        } else {
            commandOutputStream.sendInt(data.length);
            for (int i = 0; i < data.length; i++) {
                commandOutputStream.sendByte(data[i]);
            }
        }
        commandOutputStream.sendInt(event);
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
}
