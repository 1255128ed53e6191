/*
 * Holds a typed value under its own lock and fires a "value" property change to listeners after
 * each set; getWriteType returns the class given to the constructor.
 */
package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A property that holds its value and tells each change ("value").
 */
public class PropertyAdapter<T> implements Property<T> {
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private final Class<T> type;
    private T value;

    public PropertyAdapter(Class<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public synchronized T getValue() {
        return value;
    }

    public void setValue(T value) {
        T old;
        synchronized (this) {
            old = this.value;
            this.value = value;
        }
        // Fired outside the lock, so listeners such as Binding's can call back in without holding
        // it; PropertyChangeSupport fires nothing when old and new are equal and non-null.
        listeners.firePropertyChange("value", old, value);
    }

    public Class<?> getWriteType() {
        return type;
    }

    public void addValueChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removeValueChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
