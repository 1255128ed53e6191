/*
 * Exposes a text component's text as a read-only bean property: a listener on its document fires a
 * property change under the given name on every insert, removal or attribute change. It has no
 * setter, so PropertyWrapper, which requires one, cannot wrap it.
 */
package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The text of a text component as a bean property that tells its changes.
 */
public class JTextComponentAdapter {
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private final JTextComponent component;

    /**
     * @param property the component's property ("text")
     */
    public JTextComponentAdapter(JTextComponent component, final String property) {
        this.component = component;
        // Only the document present at construction is watched; a document set on the component
        // later is not.
        component.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                // The old value is null, so PropertyChangeSupport fires every time, even when the
                // text is unchanged.
                listeners.firePropertyChange(property, null, getText());
            }
        });
    }

    public String getText() {
        return component.getText();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
