/*
 * Collects event data providers in the order they are added and answers a lookup by event name
 * with the first non-null result any provider gives.
 */
package com.sun.jme.emulator.events;

import com.sun.jme.emulator.events.spi.EventDataProvider;

import java.util.ArrayList;

public class EventDataProviderManager {

    public ArrayList<EventDataProvider> eventDataProviderList = new ArrayList<EventDataProvider>();

    public EventDataProviderManager() {
    }

    public void addEventDataProvider(EventDataProvider edp) {
        eventDataProviderList.add(edp);
    }

    public String getEventData(final String eventName) {
        for (EventDataProvider edp : eventDataProviderList) {
            String result = edp.getEventData(eventName);
            if (result != null) {
                return result;
            }
        }
        // Reached when no provider answers or none is registered, so callers get an empty string,
        // never null.
        return "";
    }

}
