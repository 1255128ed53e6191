package com.sun.jme.toolkit.util.asyncstopper;

/**
 * A part that stops in the background and tells its AsyncStopper when it is done.
 */
public interface AsyncStopperClient {
    /** Starts stopping; AsyncStopper.clientStopped is called once done. */
    void startStopping();

    /** Stops at once: the client did not stop in time. */
    void stopTimeout();
}
