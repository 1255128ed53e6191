package com.sun.jme.emulator.events.spi;

/**
 * EventDataProviderManager asks providers in turn, so returning null lets the next one answer.
 */
public interface EventDataProvider {
    /**
     * Return the data for an event.
     * @param eventString name of the event
     * @return the data, or null if this provider has none for the event.
     */
    String getEventData(final String eventString);
}
