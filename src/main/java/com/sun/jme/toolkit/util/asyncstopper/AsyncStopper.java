package com.sun.jme.toolkit.util.asyncstopper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * At its stop, asks its clients to stop, waits until all of them report it or the timeout ends,
 * and then stops the ones left at once.
 */
public class AsyncStopper {
    private final Set<AsyncStopperClient> clients = new LinkedHashSet<AsyncStopperClient>();
    private final Set<AsyncStopperClient> stopping = new LinkedHashSet<AsyncStopperClient>();
    private int timeout = 5000;

    /** @param timeout milliseconds the clients have to stop */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized void registerClient(AsyncStopperClient client) {
        clients.add(client);
    }

    public synchronized void clientStopped(AsyncStopperClient client) {
        clients.remove(client);
        stopping.remove(client);
        notifyAll();
    }

    public void stop() throws InterruptedException {
        List<AsyncStopperClient> toStop;
        synchronized (this) {
            toStop = new ArrayList<AsyncStopperClient>(clients);
            stopping.addAll(toStop);
        }
        for (AsyncStopperClient client : toStop) {
            client.startStopping();
        }
        long end = System.currentTimeMillis() + timeout;
        List<AsyncStopperClient> late;
        synchronized (this) {
            for (long left = timeout; !stopping.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
            late = new ArrayList<AsyncStopperClient>(stopping);
        }
        for (AsyncStopperClient client : late) {
            client.stopTimeout();
        }
    }
}
