/*
 * Receives handleBundleEvent callbacks written by BundleStateObserverStub and runs them on the
 * local observer object. It replies with a no-exception marker or with an exception response.
 */
package com.sun.jme.services.bundlemanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.bundlemanager.BundleStateObserver;

public final class BundleStateObserverSkeleton extends BasicObjectSkeleton {

    /**
     * Narrows localObject to the observer type. It is called inside the try below, so a failed
     * cast is reported back as an exception response.
     */
    protected BundleStateObserver getLocalObject() {
        return (BundleStateObserver) localObject;
    }
    //methodId 0: void handleBundleEvent(long)

    public void processNextCommand(int localRequestId)
            throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        // Only method id 0 exists. Any other id is read but matches no case, so no response is
        // written.
        switch (methodId) {
            case 0: {
                long bundleId = commandInputStream.recvLong();
                // The read is ended before the observer runs, so only the call and its reply fall
                // within the try.
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().handleBundleEvent(bundleId);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
        }
    }
}
