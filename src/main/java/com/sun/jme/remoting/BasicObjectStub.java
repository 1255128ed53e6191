package com.sun.jme.remoting;

import java.lang.reflect.Constructor;

/**
 * Base of the generated stubs: the peer's object id, the streams its commands leave on and its
 * responses arrive on, and the registry that exports local objects passed in arguments.
 */
public abstract class BasicObjectStub {
    protected int objectId;
    protected RemotingHandler commandOutputStream;
    protected RemotingHandler responseInputStream;
    protected RemotingHandler skeletonRegistry;

    void init(RemotingHandler handler, int objectId) {
        this.commandOutputStream = handler;
        this.responseInputStream = handler;
        this.skeletonRegistry = handler;
        this.objectId = objectId;
    }

    /**
     * @return the exception the call ended with, rebuilt here, or null when it succeeded
     */
    protected Exception recvExceptionResponse() throws CommException {
        int exceptionId = responseInputStream.recvInt();
        if (exceptionId == 0) {
            return null;
        }
        String className = responseInputStream.recvString();
        String message = responseInputStream.recvString();
        boolean fields = responseInputStream.recvBoolean();
        try {
            Class clazz = Class.forName(className);
            if (fields && SerializableObject.class.isAssignableFrom(clazz)) {
                SerializableObject object = (SerializableObject) clazz.getConstructor().newInstance();
                object.recvObject(responseInputStream);
                return (Exception) object;
            }
            Constructor constructor = clazz.getConstructor(String.class);
            return (Exception) constructor.newInstance(message);
        } catch (CommException e) {
            throw e;
        } catch (Exception e) {
            return exceptionId == 1 ? new CommException(message) : new RuntimeException(className + ": " + message);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicObjectStub && ((BasicObjectStub) other).objectId == objectId
                && ((BasicObjectStub) other).commandOutputStream == commandOutputStream;
    }

    @Override
    public int hashCode() {
        return objectId;
    }
}
