package com.sun.jme.remoting;

/**
 * The exported side of an object: runs the commands that arrive for it.
 */
public interface ObjectSkeleton {
    /**
     * @return the id under which the peer reaches the object
     */
    int getObjectId();

    /**
     * Reads the command of the session from the command stream, calls the object and writes the
     * response.
     */
    void processNextCommand(int sessionId) throws CommException;
}
