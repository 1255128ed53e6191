/*
 * Carries an application manager failure whose only state, the description, is both its message
 * and what travels over the connection, so the receiver can rebuild it through the no-argument
 * constructor.
 */
package com.sun.jme.services.appmanager;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.SerializableObject;

/**
 * A failure of the device's application manager; its description travels to the caller.
 */
public class AppManagerServiceException extends Exception implements SerializableObject {
    private String description;

    public AppManagerServiceException() {
    }

    public AppManagerServiceException(String description) {
        this.description = description;
    }

    @Override
    public String getMessage() {
        // Null when built without a description.
        return description;
    }

    public void sendObject(DataSend output) throws CommException {
        output.sendString(description);
    }

    public void recvObject(DataRecv input) throws CommException {
        description = input.recvString();
    }
}
