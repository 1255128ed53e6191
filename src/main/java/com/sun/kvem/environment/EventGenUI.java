package com.sun.kvem.environment;

import com.sun.kvem.ExternalEventManager;

import javax.swing.JPanel;

/**
 * A panel of the external events window: it makes outside events for the device's applications
 * and answers the data of the events it made.
 */
public interface EventGenUI {

    /**
     * @return the title of the panel's tab
     */
    String getTitle();

    JPanel getGUI();

    /**
     * Tells the panel the window that holds it.
     */
    void setParent(ExternalEventManager parent);

    /**
     * @return the data of the event, or null when the event is not the panel's
     */
    String getEventData(String event);
}
