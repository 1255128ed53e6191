/*
 * Runs, on the side that owns an AppStateObserver, the commands the peer sends to it: method 0
 * carries an app id and a new state, and method 1 carries a byte array and an event code. Each
 * case reads all its arguments and closes the command before calling the observer. It then answers
 * with a success marker or an exception response.
 */
package com.sun.jme.services.appmanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppStateObserver;

/**
 * Dispatcher on the side that owns an application state observer.
 */
public final class AppStateObserverSkeleton extends BasicObjectSkeleton {
    protected AppStateObserver getLocalObject() {
        return (AppStateObserver) localObject;
    }

    //methodId 0: void handleAppEvent(int, int); methodId 1: void handleAmsEvent(byte[], int)
    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        switch (methodId) {
        case 0:
            int appId = commandInputStream.recvInt();
            int newState = commandInputStream.recvInt();
            commandInputStream.endRecvCommand(localRequestId);
            try {
                getLocalObject().handleAppEvent(appId, newState);
                responseOutputStream.beginSendResponse(localRequestId);
                sendNoExceptionResponse();
                responseOutputStream.endSendResponse(localRequestId);
            } catch (Exception ex) {
                // An exception from the observer goes back to the caller as a response instead of
                // escaping the dispatcher.
                responseOutputStream.beginSendResponse(localRequestId);
                sendExceptionResponse(getRemoteExceptionId(ex), ex);
                responseOutputStream.endSendResponse(localRequestId);
            }
            break;
        case 1:
            // A length of -1 stands for a null array, and the loop then does not run, since i < -1
            // is false. For event 20 the length is 8: two ints.
            int length = commandInputStream.recvInt();
            byte[] data = length == -1 ? null : new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = commandInputStream.recvByte();
            }
            int event = commandInputStream.recvInt();
            commandInputStream.endRecvCommand(localRequestId);
            try {
                getLocalObject().handleAmsEvent(data, event);
                responseOutputStream.beginSendResponse(localRequestId);
                sendNoExceptionResponse();
                responseOutputStream.endSendResponse(localRequestId);
            } catch (Exception ex) {
                responseOutputStream.beginSendResponse(localRequestId);
                sendExceptionResponse(getRemoteExceptionId(ex), ex);
                responseOutputStream.endSendResponse(localRequestId);
            }
            break;
        // Unknown method ids get no response here.
        default:
        }
    }
}
