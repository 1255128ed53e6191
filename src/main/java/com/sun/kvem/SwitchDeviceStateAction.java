/*
 * When fired, this action switches the device to the configured state and then injects that
 * state's index into the event manager. The event is sent even when the switch does nothing, and a
 * state that was never added to the device is reported as index -1.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;

import java.awt.event.ActionEvent;

public class SwitchDeviceStateAction extends Action
{
    private EMDevice device;
    private EMDeviceState state;
    private EventManagerSpi eventManager;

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

    public void setState(
        final EMDeviceState state)
    {
        this.state = state;
    }

    public void actionPerformed(
        final ActionEvent event)
    {
        this.device.switchDeviceState(this.state);

        this.eventManager.injectSwitchStateEvent(
            this.device.getDeviceStateIndex(this.state));
    }

}
