package com.sun.kvem;

import java.io.File;
import java.io.IOException;

/**
 * The bridge between the emulator and the device's VM: starts the VM process and carries the
 * calls between them. Calls into the emulator's window system hold its lock.
 */
public abstract class Lime {
    protected boolean debug;
    protected final Object lock = new Object();

    /**
     * Starts the VM executable with its arguments and environment in the directory.
     */
    public abstract Process runClient(String executable, String[] arguments, String[] environment,
            File directory) throws IOException;

    /**
     * Ends the connection to the VM; calling it again does nothing.
     */
    public abstract void disconnect();

    public Object getLock() {
        return lock;
    }

    /**
     * Counts one event sent to the VM.
     */
    public void incrementEventCount() {
    }
}
