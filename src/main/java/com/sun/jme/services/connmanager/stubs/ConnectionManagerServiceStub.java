/*
 * Client-side stub that forwards calls on the connection manager service to a remote object
 * identified by the inherited objectId. Each method sends a command carrying only a method index,
 * then reads the response matched by the returned command ID. An exception in the response is
 * rethrown if it is a CommException, JmeConnectionException or RuntimeException. Any other
 * exception becomes an IllegalStateException.
 */
package com.sun.jme.services.connmanager.stubs;

import com.sun.jme.remoting.BasicObjectStub;
import com.sun.jme.remoting.CommException;
import com.sun.jme.services.connmanager.ConnectionManagerService;
import com.sun.jme.services.connmanager.JmeConnectionException;

public final class ConnectionManagerServiceStub
    extends BasicObjectStub implements ConnectionManagerService
{
    public void checkConnection()
        throws CommException, JmeConnectionException
    {
        int tmpCommandID;
        {
            tmpCommandID = commandOutputStream.beginSendCommand(objectId);
            // Method index 0 tells this call apart from initializeConnection, which sends 1; no
            // arguments follow.
            commandOutputStream.sendInt(0);
            commandOutputStream.endSendCommand(tmpCommandID);
        }
        {
            responseInputStream.beginRecvResponse(tmpCommandID);
            // A null result means the remote call finished without an exception.
            Throwable tmpException = recvExceptionResponse();
            
            if (tmpException == null) {
                responseInputStream.endRecvResponse(tmpCommandID);
                return;
            }
            // The response is ended before any throw, so every path closes this command ID.
            responseInputStream.endRecvResponse(tmpCommandID);
            
            if (tmpException instanceof CommException) {
                throw (CommException)tmpException;
            }
            else if (tmpException instanceof JmeConnectionException) {
                throw (JmeConnectionException)tmpException;
            }
            else if (tmpException instanceof RuntimeException) {
                throw (RuntimeException)tmpException;
            }

            // Reached only for a checked exception outside the declared throws clause, which this
            // method cannot rethrow as is.
            throw new IllegalStateException();
        }
    }

    public void initializeConnection()
        throws CommException, JmeConnectionException
    {
        int tmpCommandID;
        {
            tmpCommandID = commandOutputStream.beginSendCommand(objectId);
            // Method index 1, matching the numbering used by checkConnection.
            commandOutputStream.sendInt(1);
            commandOutputStream.endSendCommand(tmpCommandID);
        }
        {
            responseInputStream.beginRecvResponse(tmpCommandID);
            Throwable tmpException = recvExceptionResponse();
            
            if (tmpException == null) {
                responseInputStream.endRecvResponse(tmpCommandID);
                return;
            }
            responseInputStream.endRecvResponse(tmpCommandID);
            
            if (tmpException instanceof CommException) {
                throw (CommException)tmpException;
            }
            else if (tmpException instanceof JmeConnectionException) {
                throw (JmeConnectionException)tmpException;
            }
            else if (tmpException instanceof RuntimeException) {
                throw (RuntimeException)tmpException;
            }

            throw new IllegalStateException();
        }
    }
}
