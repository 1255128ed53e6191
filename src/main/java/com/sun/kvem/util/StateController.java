/*
 * Keeps a component's enabled flag in step with a document. Every insert, remove or attribute
 * change asks the condition, passing the component and the event, and its answer becomes the
 * enabled state.
 */
package com.sun.kvem.util;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Enables a component while its condition holds, checked at each change of a document.
 */
public class StateController implements DocumentListener {
    private final Component component;
    private final StateCondition condition;

    public StateController(Component component, StateCondition condition) {
        this.component = component;
        this.condition = condition;
    }

    /**
     * All three callbacks come here, so any kind of change to the document recomputes the state.
     */
    private void update(DocumentEvent e) {
        component.setEnabled(condition.enable(component, e));
    }

    public void insertUpdate(DocumentEvent e) {
        update(e);
    }

    public void removeUpdate(DocumentEvent e) {
        update(e);
    }

    public void changedUpdate(DocumentEvent e) {
        update(e);
    }
}
