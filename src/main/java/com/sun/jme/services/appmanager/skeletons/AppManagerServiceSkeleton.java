/*
 * Runs the server side of a remote call protocol for an AppManagerService held as the local
 * object. Each incoming command is framed by a command id: the skeleton reads a method id, reads
 * that method's arguments in a fixed order, closes the receive frame, calls the local method, and
 * then writes one response framed by the same command id. A successful response carries a
 * no-exception marker followed by any result, and a failed one carries an exception id and the
 * exception. Observer arguments arrive as integer stub ids that stubRegistry turns into
 * AppStateObserverStub proxies. The order of reads and writes in each case must match, value for
 * value, what the calling side writes and expects back, because the streams carry no type or name
 * information.
 */
package com.sun.jme.services.appmanager.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppStateObserver;
import com.sun.jme.services.appmanager.stubs.AppStateObserverStub;

public final class AppManagerServiceSkeleton extends BasicObjectSkeleton {
    /**
     * Casts the inherited localObject field on each call, so a skeleton built around an object
     * that is not an AppManagerService fails here with a ClassCastException rather than when it is
     * built.
     */
    protected AppManagerService getLocalObject() {
        return (AppManagerService)localObject;
    }

    // Reads one command, dispatches it by method id to the local object and sends back the result or exception.
    public void processNextCommand(int commandId) throws CommException {

        // The receive frame has to be opened before any value is read, and every case below closes
        // it with endRecvCommand after reading its last argument.
        commandInputStream.beginRecvCommand(commandId);
        // The method id alone picks the case, and each case then reads its own argument list. An
        // id outside 0 to 14 matches no case, so nothing more is read and no response is written.
        int methodId = commandInputStream.recvInt();
        switch(methodId) {
        case 0:
            {
                // The observer travels as a stub id rather than an object. The registry either
                // returns a proxy already known for that id or registers a new
                // AppStateObserverStub, and that proxy is what the local service stores.
                int stubId0 = commandInputStream.recvInt();
                AppStateObserver stb0 =
                    (AppStateObserver)stubRegistry.getOrRegisterObjectStub(stubId0, AppStateObserverStub.class);
                // All arguments are consumed and the frame is closed before the local call runs,
                // so an exception thrown by the service cannot leave input half-read for the next
                // command.
                commandInputStream.endRecvCommand(commandId);
                try {
                    // Because no exception was thrown, the response carries only the no-exception
                    // marker, as every void method here does.
                    getLocalObject().addAppStateObserver(stb0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    // The exception is mapped to a numeric id, and that id is sent ahead of the
                    // exception itself so the receiving side can tell which exception to rebuild.
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 1:
            {
                // Arguments are read in this order: suite name, auto-test flag, auto-test file
                // name, timeout. Reordering the reads would shift every value into the wrong
                // parameter.
                String midletSuiteName0 = commandInputStream.recvString();
                boolean autoTestMode0 = commandInputStream.recvBoolean();
                String autoTestFileName0 = commandInputStream.recvString();
                int timeout0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(commandId);
                try {
                    int result0 =
                        getLocalObject().executeMIDletSuite(midletSuiteName0, autoTestMode0, autoTestFileName0, timeout0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    // The integer result is written after the no-exception marker, so the reader
                    // has to check the marker before it reads the result.
                    responseOutputStream.sendInt(result0);
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 2:
            {
                // Only the id is read, and the state the service returns for it is sent back as a
                // single int.
                int id0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(commandId);
                try {
                    int result0 =
                        getLocalObject().getAppState(id0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(result0);
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 3:
            {
                // Takes no arguments, so the frame is closed as soon as the method id has been
                // read.
                commandInputStream.endRecvCommand(commandId);
                try {
                    String[] result0 =
                        getLocalObject().getInstalledAppList();
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    // Arrays are sent as a length followed by each element in order. For example,
                    // {"a", "b"} goes out as 2, "a", "b", and an empty array sends only 0.
                    responseOutputStream.sendInt(result0.length);
                    for (int i0 = 0; i0 < result0.length; i0++) {
                        responseOutputStream.sendString(result0[i0]);
                    }
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 4:
            {
                // Also takes no arguments, so the receive frame is closed right away.
                commandInputStream.endRecvCommand(commandId);
                try {
                    int[] result0 =
                        getLocalObject().getStorageIds();
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    // Storage ids are sent in the same length-then-elements form, each element as
                    // an int.
                    responseOutputStream.sendInt(result0.length);
                    for (int i0 = 0; i0 < result0.length; i0++) {
                        responseOutputStream.sendInt(result0[i0]);
                    }
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 5:
            {
                // Takes no arguments, so the receive frame is closed immediately.
                commandInputStream.endRecvCommand(commandId);
                try {
                    String[] result0 =
                        getLocalObject().getStorageNames();
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    // Storage names follow the same length-prefixed layout as the installed
                    // application list in case 3.
                    responseOutputStream.sendInt(result0.length);
                    for (int i0 = 0; i0 < result0.length; i0++) {
                        responseOutputStream.sendString(result0[i0]);
                    }
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 6:
            {
                // Reads the file name and then the force-update flag, and the suite id returned by
                // the install is sent back as an int.
                String fileName0 = commandInputStream.recvString();
                boolean forceUpdate0 = commandInputStream.recvBoolean();
                commandInputStream.endRecvCommand(commandId);
                try {
                    int result0 =
                        getLocalObject().installMIDletSuite(fileName0, forceUpdate0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.sendInt(result0);
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 7:
            {
                // Two strings are read in order, the watch file first and the temporary directory
                // second.
                String autotesterWatchFile0 = commandInputStream.recvString();
                String tempDir0 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().launchAutotester(autotesterWatchFile0, tempDir0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 8:
            {
                // Resolves the observer id through the same registry call as case 0, so removal
                // works on whatever proxy the registry hands back for that id.
                int stubId0 = commandInputStream.recvInt();
                AppStateObserver stb0 =
                    (AppStateObserver)stubRegistry.getOrRegisterObjectStub(stubId0, AppStateObserverStub.class);
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().removeAppStateObserver(stb0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 9:
            {
                // The two removeMIDletSuite overloads are told apart only by method id: 9 reads an
                // int suite id.
                int midletSuiteId0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().removeMIDletSuite(midletSuiteId0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 10:
            {
                // Method id 10 reads a suite name string and calls the String overload of
                // removeMIDletSuite.
                String midletSuiteName0 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().removeMIDletSuite(midletSuiteName0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 11:
            {
                // Runs a suite by storage id, reading the id, the suite name and the timeout in
                // that order.
                int storageId0 = commandInputStream.recvInt();
                String midletSuiteName0 = commandInputStream.recvString();
                int timeout0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().runMIDletSuite(storageId0, midletSuiteName0, timeout0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 12:
            {
                // Method id 12 is the by-name variant of case 11: the storage is identified by a
                // string, while the suite name and timeout are read as before.
                String storageName0 = commandInputStream.recvString();
                String midletSuiteName0 = commandInputStream.recvString();
                int timeout0 = commandInputStream.recvInt();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().runMIDletSuite(storageName0, midletSuiteName0, timeout0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 13:
            {
                // Stops a suite identified by storage id and suite name, and sends back only the
                // success or exception status.
                int storageId0 = commandInputStream.recvInt();
                String midletSuiteName0 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().stopMIDletSuite(storageId0, midletSuiteName0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        case 14:
            {
                // Method id 14 is the storage-name counterpart of case 13, and its two strings are
                // read in the order storage name, then suite name.
                String storageName0 = commandInputStream.recvString();
                String midletSuiteName0 = commandInputStream.recvString();
                commandInputStream.endRecvCommand(commandId);
                try {
                    getLocalObject().stopMIDletSuite(storageName0, midletSuiteName0);
                    responseOutputStream.beginSendResponse(commandId);
                    sendNoExceptionResponse();
                    responseOutputStream.endSendResponse(commandId);
                } catch (Exception ex) {
                    int exceptionId = getRemoteExceptionId(ex);
                    responseOutputStream.beginSendResponse(commandId);
                    sendExceptionResponse(exceptionId, ex);
                    responseOutputStream.endSendResponse(commandId);
                }
                break;
            }
        }
    }
}
