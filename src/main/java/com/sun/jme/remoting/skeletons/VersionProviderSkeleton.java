/*
 * Serves commands for a local VersionProvider by reading the method id, calling getVersion and
 * answering with a success marker followed by the Version's fields. If anything on that path
 * throws, it answers with an exception response instead.
 */
package com.sun.jme.remoting.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.Version;
import com.sun.jme.remoting.VersionProvider;

/**
 * Dispatcher of a version provider.
 */
public final class VersionProviderSkeleton extends BasicObjectSkeleton {
    protected VersionProvider getLocalObject() {
        return (VersionProvider) localObject;
    }

    //methodId 0: Version getVersion()
    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        switch (methodId) {
        case 0:
            // The only method takes no arguments, so the command is closed straight away, before
            // the object is called.
            commandInputStream.endRecvCommand(localRequestId);
            try {
                Version result = getLocalObject().getVersion();
                responseOutputStream.beginSendResponse(localRequestId);
                sendNoExceptionResponse();
                result.sendObject(responseOutputStream);
                responseOutputStream.endSendResponse(localRequestId);
            } catch (Exception ex) {
                // Beginning the response again discards whatever a failing sendObject had already
                // written, so the caller gets only the exception response.
                responseOutputStream.beginSendResponse(localRequestId);
                sendExceptionResponse(getRemoteExceptionId(ex), ex);
                responseOutputStream.endSendResponse(localRequestId);
            }
            break;
        // An unknown method id sends no response here.
        default:
        }
    }
}
