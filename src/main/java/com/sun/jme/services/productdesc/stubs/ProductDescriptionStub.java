/*
 * Asks a remote ProductDescriptionSkeleton for the descriptor or the instance id. Both getters go
 * through call and pass a fresh empty object, which call fills from the reply and returns.
 */
package com.sun.jme.services.productdesc.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.SerializableObject;
import com.sun.jme.services.productdesc.ProductDescription;
import com.sun.jme.services.productdesc.ProductDescriptor;
import com.sun.jme.services.productdesc.ProductInstanceId;

/**
 * Proxy of a device's product description.
 */
public final class ProductDescriptionStub extends BasicObjectStub implements ProductDescription {
    public ProductDescriptionStub() {
    }

    /**
     * The object is read from the response only when no remote exception came back, and before
     * endRecvResponse closes the response. On an exception the object stays unfilled and the
     * exception is rethrown instead.
     */
    private <T extends SerializableObject> T call(int methodId, T result) throws CommException {
        int localRequestId = commandOutputStream.beginSendCommand(objectId);
        commandOutputStream.sendInt(methodId);
        commandOutputStream.endSendCommand(localRequestId);
        responseInputStream.beginRecvResponse(localRequestId);
        Exception ex = recvExceptionResponse();
        if (ex == null) {
            result.recvObject(responseInputStream);
        }
        responseInputStream.endRecvResponse(localRequestId);
        if (ex instanceof CommException)
            throw (CommException) ex;
        else if (ex instanceof RuntimeException)
            throw (RuntimeException) ex;
        else if (ex != null)
            throw new IllegalStateException();
        return result;
    }

    //methodId 0: ProductDescriptor getDescriptor()
    public ProductDescriptor getDescriptor() throws CommException {
        // Method id 0 here matches the skeleton, which answers 0 with getDescriptor and 1 with
        // getInstanceId.
        return call(0, new ProductDescriptor());
    }

    //methodId 1: ProductInstanceId getInstanceId()
    public ProductInstanceId getInstanceId() throws CommException {
        return call(1, new ProductInstanceId());
    }
}
