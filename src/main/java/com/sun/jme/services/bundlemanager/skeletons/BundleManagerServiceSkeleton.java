/*
 * Receives bundle-manager calls from a remote peer and runs them on the local service object.
 * processNextCommand reads a method id, then that method's arguments in a fixed order, and closes
 * the command. It then calls the matching BundleManagerService method and writes back either a
 * no-exception marker followed by any return value, or an exception response. The ids and field
 * order must match what BundleManagerServiceStub writes, because only raw values travel, with no
 * names or types. Observer arguments arrive as skeleton ids and are resolved to
 * BundleStateObserverStub proxies through the stub registry, which lets the service call the
 * observer back across the link.
 */
package com.sun.jme.services.bundlemanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.bundlemanager.BundleManagerService;
import com.sun.jme.services.bundlemanager.BundleStateObserver;
import com.sun.jme.services.bundlemanager.stubs.BundleStateObserverStub;

/**
 * Dispatches decoded commands to a BundleManagerService. The streams, the stub registry and the
 * target object it uses are inherited fields of BasicObjectSkeleton.
 */
public final class BundleManagerServiceSkeleton extends BasicObjectSkeleton {

    /**
     * Narrows the inherited localObject to the service interface. Each case calls this inside its
     * try block, so a failed cast is sent back as an exception response instead of escaping
     * processNextCommand.
     */
    protected BundleManagerService getLocalObject() {
        return (BundleManagerService) localObject;
    }
    //methodId 0: void addBundleStateObserver(BundleStateObserver)
    //methodId 1: String getBundleName(long)
    //methodId 2: int getBundleState(long)
    //methodId 3: String getBundleSymbolicName(long)
    //methodId 4: long installBundle(String)
    //methodId 5: boolean isSystemBundle(long)
    //methodId 6: long[] listInstalledBundles()
    //methodId 7: void removeBundleStateObserver(BundleStateObserver)
    //methodId 8: void startBundle(long)
    //methodId 9: void stopBundle(long)
    //methodId 10: void uninstallBundle(long)

    public void processNextCommand(int localRequestId)
            throws CommException {
        // Opens reading for this request. The method id is always the first field, and the
        // arguments after it are read in exactly the order the stub wrote them.
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        // Ids follow the table above. An id outside 0 to 10 matches no case, so nothing more is
        // read, the command is not ended and no response is written.
        switch (methodId) {
            case 0: {
                // An observer is sent not as data but as the id of the skeleton the caller
                // registered for it. The registry yields a BundleStateObserverStub for that id,
                // and calls made on that stub travel back to the caller's observer.
                int observerSkeletonId = commandInputStream.recvInt();
                BundleStateObserver observerStub = (BundleStateObserver) stubRegistry.getOrRegisterObjectStub(observerSkeletonId, BundleStateObserverStub.class);
                // Input for the request is closed before the service runs, so the try below covers
                // only the local call and the reply. A failure while reading arguments happens
                // outside the try and propagates out of processNextCommand.
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().addBundleStateObserver(observerStub);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    // The exception is mapped to a numeric id and sent together with the exception
                    // itself. The stub's recvExceptionResponse reads it on the other side, and the
                    // reply is still bracketed by begin and end under the same localRequestId.
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // The reply carries the no-exception marker first and then the name string, which is
            // the order BundleManagerServiceStub.getBundleName reads them in.
            case 1: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    String result = getLocalObject().getBundleName(bundleId);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendString(result);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // The bundle state goes back as the raw int the service returned. Neither side
            // translates its values.
            case 2: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    int result = getLocalObject().getBundleState(bundleId);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(result);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            case 3: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    String result = getLocalObject().getBundleSymbolicName(bundleId);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendString(result);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // The location is the only string argument any case reads. The long result goes out
            // with sendLong, and the stub reads it with recvLong.
            case 4: {
                String location = commandInputStream.recvString();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    long result = getLocalObject().installBundle(location);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendLong(result);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // A successful reply holds the marker and one boolean.
            case 5: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    boolean result = getLocalObject().isSystemBundle(bundleId);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendBoolean(result);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // This method takes no arguments, so the command is ended straight after the method
            // id.
            case 6: {
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    long[] result = getLocalObject().listInstalledBundles();
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendNoExceptionResponse();
                    // Arrays travel as a count followed by the elements. A result of {3, 7} is
                    // written as int 2, long 3, long 7, and the stub sizes its array from that
                    // count. An empty result is written as the count 0 alone.
                    responseOutputStream.sendInt(result.length);
                    for (int i = 0; i < result.length; i++)
                        responseOutputStream.sendLong(result[i]);
                    responseOutputStream.endSendResponse(localRequestId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(localRequestId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(localRequestId);
                }
                break;
            }
            // Removal resolves the observer id through the same registry call as case 0, so the
            // service receives whatever stub the registry holds for that id. Matching it against
            // an added observer depends on the registry returning the same stub object.
            case 7: {
                int observerSkeletonId = commandInputStream.recvInt();
                BundleStateObserver observerStub = (BundleStateObserver) stubRegistry.getOrRegisterObjectStub(observerSkeletonId, BundleStateObserverStub.class);
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().removeBundleStateObserver(observerStub);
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
            // Void methods such as this one and cases 9 and 10 reply with the no-exception marker
            // alone, and the stub reads nothing after it.
            case 8: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().startBundle(bundleId);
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
            case 9: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().stopBundle(bundleId);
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
            case 10: {
                long bundleId = commandInputStream.recvLong();
                commandInputStream.endRecvCommand(localRequestId);
                try {
                    getLocalObject().uninstallBundle(bundleId);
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
