/*
 * Each time it fires, this action injects a system event of the configured type through the event
 * manager. The type stays 0 until setSystemEventType is called, and the event manager must be set
 * first.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;

import java.awt.event.ActionEvent;

public class SendSystemEventAction extends Action
{
    private EventManagerSpi eventManager;
    private int systemEventType;

    public SendSystemEventAction()
    {
    }

    public void setSystemEventType(
        final int systemEventType)
    {
        this.systemEventType = systemEventType;
    }
    
    public void setEventManager(
        final EventManagerSpi eventManager)
    {
        this.eventManager = eventManager;
    }

    public void actionPerformed(
        final ActionEvent event)
    {
        eventManager.injectSystemEvent(systemEventType);
    }

}
