package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeListener;

/**
 * A value that can be read, written and watched.
 */
public interface Property<T> {

    T getValue();

    void setValue(T value);

    /**
     * @return the type that setValue takes
     */
    Class<?> getWriteType();

    void addValueChangeListener(PropertyChangeListener listener);

    void removeValueChangeListener(PropertyChangeListener listener);
}
