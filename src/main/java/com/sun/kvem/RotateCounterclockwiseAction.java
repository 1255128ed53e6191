/*
 * When fired, this action takes the device's current orientation, turns it one step
 * counterclockwise, converts it to a MIDP orientation value and injects a rotate event. Both
 * device and event manager must be set first.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;

import java.awt.event.ActionEvent;

public class RotateCounterclockwiseAction extends Action
{
    private EMDevice device;
    private EventManagerSpi eventManager;
    
    public RotateCounterclockwiseAction()
    {
    }

    
    public void setDevice(
        final EMDevice device)
    {
        this.device = device;
    }
    
    public void setEventManager(
        final EventManagerSpi eventManager)
    {
        this.eventManager = eventManager;
    }

    public void actionPerformed(
        final ActionEvent event)
    {
        // Only the computed value is sent; nothing here changes the device's orientation itself.
        eventManager.injectRotateEvent(device.getCurrentRotation()
            .rotateCounterclockwise()
            .toMidpOrientation());
    }

}
