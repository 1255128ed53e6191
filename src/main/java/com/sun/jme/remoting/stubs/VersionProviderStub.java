/*
 * Calls getVersion on the peer by sending method id 0 and waiting for the response with that
 * request id. It then rebuilds a Version from the response or rethrows the exception it carries.
 */
package com.sun.jme.remoting.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.Version;
import com.sun.jme.remoting.VersionProvider;

/**
 * Proxy of the peer's version provider.
 */
public final class VersionProviderStub extends BasicObjectStub implements VersionProvider {
    /**
     * Public and argument-free, since stubs are created by reflection through this constructor.
     */
    public VersionProviderStub() {
    }

    //methodId 0: Version getVersion()
    public Version getVersion() throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(0);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        // Null means success, and the Version's string follows in the same response.
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            Version result = new Version();
            result.recvObject(responseInputStream);
            responseInputStream.endRecvResponse(localRequestId);
            return result;
        }
        responseInputStream.endRecvResponse(localRequestId);
        // The signature allows only CommException and unchecked exceptions, so anything else
        // becomes IllegalStateException.
        if (ex instanceof CommException)
            throw (CommException) ex;
        else if (ex instanceof RuntimeException)
            throw (RuntimeException) ex;
        else
            throw new IllegalStateException();
    }
}
