/*
 * Resumes a suspended VM by injecting a resume event, then blocks the caller for the configured
 * timeout in milliseconds.
 */
package com.sun.jme.toolkit.vm;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

/**
 * Resume suspended VM.
 */
public class Resumer {
    
    private EventManagerSpi eventManager;
    private int timeout;
    
    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }
   
    public void setTimeout(int timeout) {
        this.timeout = timeout;        
    }
    
    public void stop() throws InterruptedException {
        eventManager.injectResumeEvent();
        // If setTimeout was never called, the timeout is 0 and the method returns without waiting.
        Thread.sleep(timeout);        
    }
}
