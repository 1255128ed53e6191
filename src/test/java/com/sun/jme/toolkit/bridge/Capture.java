package com.sun.jme.toolkit.bridge;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

import java.util.concurrent.CountDownLatch;

/**
 * A bean of the test module "capture": hands the test the process's object server and latch.
 */
public class Capture {
    static volatile ObjectServer objectServer;
    static volatile CountDownLatch shutdownLatch;

    public void setObjectServer(ObjectServer server) {
        objectServer = server;
    }

    public void setShutdownLatch(CountDownLatch latch) {
        shutdownLatch = latch;
    }
}
