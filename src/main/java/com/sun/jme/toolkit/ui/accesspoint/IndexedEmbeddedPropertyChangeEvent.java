package com.sun.jme.toolkit.ui.accesspoint;

import java.beans.PropertyChangeEvent;

/**
 * A change of one access point's property, with the index of the access point.
 */
public class IndexedEmbeddedPropertyChangeEvent extends PropertyChangeEvent {
    private final int index;
    private final PropertyChangeEvent embeddedEvent;

    public IndexedEmbeddedPropertyChangeEvent(Object source, String propertyName, int index, PropertyChangeEvent embeddedEvent) {
        super(source, propertyName, null, null);
        this.index = index;
        this.embeddedEvent = embeddedEvent;
    }

    public int getIndex() {
        return index;
    }

    public PropertyChangeEvent getEmbeddedEvent() {
        return embeddedEvent;
    }
}
