/*
 * A window listener that, when the device frame is closing, injects a shutdown event and then
 * shuts the VM down.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.vm.Launcher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DeviceFrameWindowListener extends WindowAdapter {
    private Launcher vm;
    private EventManagerSpi eventManager;
    
    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Both setters must have been called first; the event is injected before the VM stops.
     */
    public void windowClosing(WindowEvent event) {
        eventManager.injectShutdownEvent();
        vm.shutdown();
    }
}
