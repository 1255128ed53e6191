/*
 * A device button whose press injects a shutdown event through the event manager, while its
 * release does nothing. setEventManager must be called before the first press.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.InputEvent;

public class PowerButton extends Button {

    private EventManagerSpi eventManager;
    
    public PowerButton() {
        super();
    }
    
    public void setEventManager(
        final EventManagerSpi eventManager)
    {
        this.eventManager = eventManager;
    }
    
    protected void handleKeyPressed(
        final InputEvent event)
    {
        eventManager.injectShutdownEvent();
    }

    protected void handleKeyReleased(
        final InputEvent event)
    {
    }

    /**
     * The text gives the bounds of the active region and the inherited button state.
     */
    public String toString() {
        // Output lists the details in square brackets after the class name.
        return getClass().getName()
            + "[displayed at "
            + rect(activeRegion.getBounds())
            + ", state=" + state
            + "]";
    }

}
