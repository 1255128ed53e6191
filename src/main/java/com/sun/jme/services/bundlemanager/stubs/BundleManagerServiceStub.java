/*
 * Client-side proxy that turns each BundleManagerService call into a command for the remote
 * BundleManagerServiceSkeleton and waits for its reply. Each method starts a command addressed to
 * objectId, writes its method id and arguments, and ends the command. It then reads the response
 * under the localRequestId that beginSendCommand returned. The reply starts with an exception
 * marker; on success the return value follows, otherwise the reported exception is rethrown.
 * Observers passed in are registered as BundleStateObserverSkeleton instances so the remote
 * service can call them back.
 */
package com.sun.jme.services.bundlemanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.bundlemanager.BundleManagerService;
import com.sun.jme.services.bundlemanager.BundleStateObserver;
import com.sun.jme.services.bundlemanager.skeletons.BundleStateObserverSkeleton;

/**
 * Method ids and argument order here must match the switch in BundleManagerServiceSkeleton
 * exactly, because the link carries only raw values.
 */
public final class BundleManagerServiceStub extends BasicObjectStub implements BundleManagerService {

    /**
     * The constructor does nothing; objectId, the streams and the skeleton registry are inherited
     * fields of BasicObjectStub.
     */
    public BundleManagerServiceStub() {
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

    public void addBundleStateObserver(BundleStateObserver observer)
            throws CommException {
        // beginSendCommand addresses the command to the remote object and returns the id that
        // later pairs the response with this command.
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        // The local observer is registered through the skeleton registry as a
        // BundleStateObserverSkeleton, and only that skeleton's id is sent. The remote side turns
        // the id into a BundleStateObserverStub whose calls reach this observer.
        int skeletonId = skeletonRegistry.getOrRegisterObjectSkeleton(observer, BundleStateObserverSkeleton.class);
        commandOutputStream.sendInt(skeletonId);
        commandOutputStream.endSendCommand(localRequestId);
        // Reading uses the same localRequestId as the command just sent, which ties this reply to
        // it.
        responseInputStream.beginRecvResponse(localRequestId);
        // A null result means the skeleton wrote the no-exception marker. Otherwise it is the
        // exception the skeleton reported.
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            // The response is ended in both branches before anything is thrown. A CommException or
            // RuntimeException is rethrown as it is; any other exception becomes an
            // IllegalStateException with no message, because this method declares only
            // CommException.
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Sends method id 1 and the bundle id as a long, mirroring the recvLong in the skeleton's case
     * 1.
     */
    public String getBundleName(long bundleId)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(1);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            // The name string follows the marker and must be read before endRecvResponse, in the
            // order the skeleton wrote it.
            String returnValue = responseInputStream.recvString();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    public int getBundleState(long bundleId)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(2);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            // The state comes back as the raw int the service returned.
            int returnValue = responseInputStream.recvInt();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    public String getBundleSymbolicName(long bundleId)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(3);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            String returnValue = responseInputStream.recvString();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Sends the location string under method id 4 and receives the long the remote service
     * returned for it.
     */
    public long installBundle(String location)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(4);
        commandOutputStream.sendString(location);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            long returnValue = responseInputStream.recvLong();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    public boolean isSystemBundle(long bundleId) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(5);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            // On success exactly one boolean follows the marker.
            boolean returnValue = responseInputStream.recvBoolean();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Having no arguments, the command holds only method id 6.
     */
    public long[] listInstalledBundles() throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(6);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            // The skeleton sends the array length first. For {3, 7} this reads 2, allocates two
            // slots and then reads 3 and 7. A count of 0 yields an empty array, not null.
            int count = responseInputStream.recvInt();
            long[] returnValue = new long[count];
            for (int i = 0; i < count; i++)
                returnValue[i] = responseInputStream.recvLong();
            responseInputStream.endRecvResponse(localRequestId);
            return returnValue;
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Removal registers the observer through the same registry call as addBundleStateObserver, so
     * an observer passed to both methods is sent under whatever id the registry holds for it.
     */
    public void removeBundleStateObserver(BundleStateObserver observer)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(7);
        int skeletonId = skeletonRegistry.getOrRegisterObjectSkeleton(observer, BundleStateObserverSkeleton.class);
        commandOutputStream.sendInt(skeletonId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Sends method id 8 and the bundle id, then expects the bare no-exception marker back with no
     * return value.
     */
    public void startBundle(long bundleId)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(8);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Same exchange as startBundle, under method id 9.
     */
    public void stopBundle(long bundleId) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(9);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    /**
     * Same exchange as startBundle, under method id 10.
     */
    public void uninstallBundle(long bundleId)
            throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(10);
        commandOutputStream.sendLong(bundleId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            responseInputStream.endRecvResponse(localRequestId);
        } else {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }
}
