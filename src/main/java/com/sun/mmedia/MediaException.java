/*
 * Checked exception that the player interfaces throw for media failures, offering message, cause,
 * or both.
 */
package com.sun.mmedia;

public class MediaException extends Exception {

    public MediaException() {}

    public MediaException(String s) {
        super(s);
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MediaException(Throwable cause) {
        super(cause);
    }

}
