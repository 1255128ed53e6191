package com.sun.jme.toolkit.device.sysmanager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets the device manager end this emulator process: exit sets the process's return code and
 * releases its shutdown latch, so the container stops the process's parts and exits.
 */
public class SystemManagerImpl implements SystemManagerImplMBean {
    private AtomicInteger returnCode;
    private CountDownLatch shutdownLatch;

    public void setReturnCode(AtomicInteger returnCode) {
        this.returnCode = returnCode;
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    public void exit(int exitCode) {
        returnCode.set(exitCode);
        shutdownLatch.countDown();
    }
}
