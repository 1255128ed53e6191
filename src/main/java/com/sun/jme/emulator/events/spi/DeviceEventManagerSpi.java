/*
 * Contract for placing device events on a queue and taking them off with a timeout.
 */
package com.sun.jme.emulator.events.spi;

public interface DeviceEventManagerSpi {

    public void queueEvent(Object event);

    public Object dequeueEvent(long timeOutMillis);
}
