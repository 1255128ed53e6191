/*
 * Proxy for a BundleStateObserver on the far side of the link. handleBundleEvent sends method id 0
 * and the bundle id to the matching BundleStateObserverSkeleton, reads the reply under the same
 * request id and rethrows any reported failure.
 */
package com.sun.jme.services.bundlemanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.bundlemanager.BundleStateObserver;

public final class BundleStateObserverStub extends BasicObjectStub implements BundleStateObserver {

    /**
     * The service skeleton hands the stub registry only this class, not an instance. The object id
     * and streams are inherited from BasicObjectStub.
     */
    public BundleStateObserverStub() {
    }
    //methodId 0: void handleBundleEvent(long)

    public void handleBundleEvent(long bundleId) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            // Reported exceptions are rethrown as CommException or RuntimeException. Any other
            // kind becomes an IllegalStateException, because this method declares only
            // CommException.
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }
}
