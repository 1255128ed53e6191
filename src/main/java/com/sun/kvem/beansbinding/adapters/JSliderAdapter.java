/*
 * Exposes a slider's value as a bean property that PropertyWrapper can wrap: a change listener on
 * the slider fires a property change under the given name, with the last value it saw as the old
 * one. The getter and setter go straight to the slider.
 */
package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The value of a slider as a bean property that tells its changes.
 */
public class JSliderAdapter {
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private final JSlider slider;
    private int value;

    /**
     * @param property the slider's property ("value")
     */
    public JSliderAdapter(JSlider slider, final String property) {
        this.slider = slider;
        value = slider.getValue();
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // value caches the previous reading; PropertyChangeSupport skips the event when
                // old and new are equal, for example when only the slider's range changes.
                int old = value;
                value = JSliderAdapter.this.slider.getValue();
                listeners.firePropertyChange(property, old, value);
            }
        });
    }

    public int getValue() {
        return slider.getValue();
    }

    public void setValue(int value) {
        slider.setValue(value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
