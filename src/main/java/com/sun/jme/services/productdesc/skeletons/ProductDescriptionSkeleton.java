/*
 * Serves the two product description queries: id 0 returns the descriptor and id 1 the instance
 * id. Neither query takes arguments, so the command ends right after the id.
 */
package com.sun.jme.services.productdesc.skeletons;

import com.sun.jme.remoting.BasicObjectSkeleton;
import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.SerializableObject;
import com.sun.jme.services.productdesc.ProductDescription;

/**
 * Dispatcher of a device's product description.
 */
public final class ProductDescriptionSkeleton extends BasicObjectSkeleton {
    protected ProductDescription getLocalObject() {
        return (ProductDescription) localObject;
    }

    public void processNextCommand(int localRequestId) throws CommException {
        commandInputStream.beginRecvCommand(localRequestId);
        int methodId = commandInputStream.recvInt();
        if (methodId != 0 && methodId != 1) {
            return;
        }
        commandInputStream.endRecvCommand(localRequestId);
        try {
            // Both results are SerializableObject, so one path writes either of them. The
            // no-exception marker goes first, then the object's own fields, which is the order
            // ProductDescriptionStub reads them in.
            SerializableObject result = methodId == 0 ? getLocalObject().getDescriptor()
                    : getLocalObject().getInstanceId();
            responseOutputStream.beginSendResponse(localRequestId);
            sendNoExceptionResponse();
            result.sendObject(responseOutputStream);
            responseOutputStream.endSendResponse(localRequestId);
        } catch (Exception ex) {
            responseOutputStream.beginSendResponse(localRequestId);
            sendExceptionResponse(getRemoteExceptionId(ex), ex);
            responseOutputStream.endSendResponse(localRequestId);
        }
    }
}
