package com.sun.jme.remoting;

/**
 * Base of the generated skeletons: the exported object, the streams its commands arrive on and
 * its responses leave on, and the registry of the peer's objects passed in arguments.
 */
public abstract class BasicObjectSkeleton implements ObjectSkeleton {
    protected Object localObject;
    protected RemotingHandler commandInputStream;
    protected RemotingHandler responseOutputStream;
    protected RemotingHandler stubRegistry;
    private int objectId;

    void init(RemotingHandler handler, int objectId, Object localObject) {
        this.commandInputStream = handler;
        this.responseOutputStream = handler;
        this.stubRegistry = handler;
        this.objectId = objectId;
        this.localObject = localObject;
    }

    public int getObjectId() {
        return objectId;
    }

    public abstract void processNextCommand(int sessionId) throws CommException;

    protected void sendNoExceptionResponse() throws CommException {
        responseOutputStream.sendInt(0);
    }

    /**
     * 1 for a CommException, 2 for any other.
     */
    protected int getRemoteExceptionId(Exception e) {
        return e instanceof CommException ? 1 : 2;
    }

    /**
     * The exception's class and message, and its fields when it is a SerializableObject.
     */
    protected void sendExceptionResponse(int exceptionId, Exception e) throws CommException {
        responseOutputStream.sendInt(exceptionId);
        responseOutputStream.sendString(e.getClass().getName());
        responseOutputStream.sendString(e.getMessage());
        responseOutputStream.sendBoolean(e instanceof SerializableObject);
        if (e instanceof SerializableObject) {
            ((SerializableObject) e).sendObject(responseOutputStream);
        }
    }
}
