package com.sun.jme.remoting;

/**
 * A remote call could not be carried: the connection failed or closed, or the peer did not
 * understand it.
 */
public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }

    public CommException(String message, Throwable cause) {
        super(message, cause);
    }
}
