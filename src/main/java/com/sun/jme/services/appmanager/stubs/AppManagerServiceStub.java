/*
 * Forwards each AppManagerService call to the peer as a command: the method id, then the arguments
 * in declaration order, then a wait for the response with the same request id. Private helpers
 * split that path, so each method only writes its arguments between command and one of the result
 * readers. A successful response stays open while its result is read and is closed afterwards; a
 * failed one is closed and its exception rethrown. Observers are not copied but exported locally,
 * and only their id is sent, so the device calls back into them.
 */
package com.sun.jme.services.appmanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.services.appmanager.AppStateObserver;
import com.sun.jme.services.appmanager.skeletons.AppStateObserverSkeleton;

/**
 * Proxy of a device's application manager. The method ids are those of
 * AppManagerServiceSkeleton; arrays come back as their length and elements.
 */
public final class AppManagerServiceStub extends BasicObjectStub implements AppManagerService {
    /**
     * Public and argument-free, since stubs are created by reflection through this constructor.
     */
    public AppManagerServiceStub() {
    }

    /**
     * Waits for the response; rethrows the exception the call ended with.
     */
    private void receive(int localRequestId) throws CommException, AppManagerServiceException {
        // Blocks until the dispatching thread hands over the response for this request id, or
        // fails once the connection is closed.
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        // On success the response is left open so the caller can read the result and then close
        // it; on failure it is closed here first.
        if (ex != null) {
            responseInputStream.endRecvResponse(localRequestId);
            if (ex instanceof CommException)
                throw (CommException) ex;
            else if (ex instanceof AppManagerServiceException)
                throw (AppManagerServiceException) ex;
            else if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            else
                throw new IllegalStateException();
        }
    }

    private int command(int methodId) throws CommException {
        // Starts this thread's message; arguments written after this returns go into the same
        // command until call sends it.
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(methodId);
        return localRequestId;
    }

    private void call(int localRequestId) throws CommException, AppManagerServiceException {
        // The command is written whole here and only then is the response awaited; in the other
        // order the wait would be for an answer to a command never sent.
        commandOutputStream.endSendCommand(localRequestId);
        receive(localRequestId);
    }

    private int intResult(int localRequestId) throws CommException, AppManagerServiceException {
        call(localRequestId);
        int result = responseInputStream.recvInt();
        responseInputStream.endRecvResponse(localRequestId);
        return result;
    }

    private void voidResult(int localRequestId) throws CommException, AppManagerServiceException {
        call(localRequestId);
        responseInputStream.endRecvResponse(localRequestId);
    }

    private String[] stringsResult(int localRequestId) throws CommException, AppManagerServiceException {
        call(localRequestId);
        // Arrays arrive as an int count followed by that many elements, for example a count of 2
        // and then two strings.
        String[] result = new String[responseInputStream.recvInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = responseInputStream.recvString();
        }
        responseInputStream.endRecvResponse(localRequestId);
        return result;
    }

    //methodId 0
    public void addAppStateObserver(AppStateObserver observer) throws CommException, AppManagerServiceException {
        int id = command(0);
        // The observer stays local: only its skeleton id is sent, and the device's events come
        // back through AppStateObserverSkeleton.
        commandOutputStream.sendInt(skeletonRegistry.getOrRegisterObjectSkeleton(observer, AppStateObserverSkeleton.class));
        voidResult(id);
    }

    //methodId 1
    public int executeMIDletSuite(String midletSuiteName, boolean autoTestMode, String autoTestFileName, int timeout)
            throws CommException, AppManagerServiceException {
        int id = command(1);
        commandOutputStream.sendString(midletSuiteName);
        commandOutputStream.sendBoolean(autoTestMode);
        commandOutputStream.sendString(autoTestFileName);
        commandOutputStream.sendInt(timeout);
        // The arguments must be written in the order the device's dispatcher reads them.
        return intResult(id);
    }

    //methodId 2
    public int getAppState(int appId) throws CommException, AppManagerServiceException {
        int id = command(2);
        commandOutputStream.sendInt(appId);
        return intResult(id);
    }

    //methodId 3
    public String[] getInstalledAppList() throws CommException, AppManagerServiceException {
        return stringsResult(command(3));
    }

    //methodId 4
    public int[] getStorageIds() throws CommException, AppManagerServiceException {
        int id = command(4);
        call(id);
        // Uses the same count-then-elements layout as stringsResult, with ints.
        int[] result = new int[responseInputStream.recvInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = responseInputStream.recvInt();
        }
        responseInputStream.endRecvResponse(id);
        return result;
    }

    //methodId 5
    public String[] getStorageNames() throws CommException, AppManagerServiceException {
        return stringsResult(command(5));
    }

    //methodId 6
    public int installMIDletSuite(String fileName, boolean forceUpdate) throws CommException, AppManagerServiceException {
        int id = command(6);
        commandOutputStream.sendString(fileName);
        commandOutputStream.sendBoolean(forceUpdate);
        return intResult(id);
    }

    //methodId 7
    public void launchAutotester(String autotesterWatchFile, String tempDir) throws CommException, AppManagerServiceException {
        int id = command(7);
        commandOutputStream.sendString(autotesterWatchFile);
        commandOutputStream.sendString(tempDir);
        voidResult(id);
    }

    //methodId 8
    public void removeAppStateObserver(AppStateObserver observer) throws CommException, AppManagerServiceException {
        int id = command(8);
        // getOrRegisterObjectSkeleton returns the existing id for an observer that was already
        // exported, so the device can tell which added observer to drop.
        commandOutputStream.sendInt(skeletonRegistry.getOrRegisterObjectSkeleton(observer, AppStateObserverSkeleton.class));
        voidResult(id);
    }

    //methodId 9
    public void removeMIDletSuite(int midletSuiteId) throws CommException, AppManagerServiceException {
        int id = command(9);
        commandOutputStream.sendInt(midletSuiteId);
        voidResult(id);
    }

    //methodId 10
    public void removeMIDletSuite(String midletSuiteName) throws CommException, AppManagerServiceException {
        int id = command(10);
        commandOutputStream.sendString(midletSuiteName);
        voidResult(id);
    }

    //methodId 11
    public void runMIDletSuite(int storageId, String midletSuiteName, int timeout) throws CommException, AppManagerServiceException {
        // Here the storage is named by id; method 12 names it by name.
        int id = command(11);
        commandOutputStream.sendInt(storageId);
        commandOutputStream.sendString(midletSuiteName);
        commandOutputStream.sendInt(timeout);
        voidResult(id);
    }

    //methodId 12
    public void runMIDletSuite(String storageName, String midletSuiteName, int timeout) throws CommException, AppManagerServiceException {
        int id = command(12);
        commandOutputStream.sendString(storageName);
        commandOutputStream.sendString(midletSuiteName);
        commandOutputStream.sendInt(timeout);
        voidResult(id);
    }

    //methodId 13
    public void stopMIDletSuite(int storageId, String midletSuiteName) throws CommException, AppManagerServiceException {
        int id = command(13);
        commandOutputStream.sendInt(storageId);
        commandOutputStream.sendString(midletSuiteName);
        voidResult(id);
    }

    //methodId 14
    public void stopMIDletSuite(String storageName, String midletSuiteName) throws CommException, AppManagerServiceException {
        int id = command(14);
        commandOutputStream.sendString(storageName);
        commandOutputStream.sendString(midletSuiteName);
        voidResult(id);
    }
}
