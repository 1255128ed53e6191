package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.kvem.environment.EventGenUI;

import java.util.List;

import javax.swing.JFrame;

/**
 * The external events window: it holds the panels that make outside events and answers the data
 * of those events for the device.
 */
public interface ExternalEventManager extends EventDataProvider {

    void register(EventGenUI generator);

    /**
     * @return the panels of the given class
     */
    List<EventGenUI> getEventGenUI(Class<?> type);

    JFrame getFrame();
}
