package com.sun.kvem.util;

import java.awt.Component;

import javax.swing.event.DocumentEvent;

/**
 * Whether a component is enabled after a change of the document that a StateController watches.
 */
public interface StateCondition {
    boolean enable(Component source, DocumentEvent e);
}
