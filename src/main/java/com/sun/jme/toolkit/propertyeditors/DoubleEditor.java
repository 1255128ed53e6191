/*
 * Trims the text and parses it with Double.valueOf; text that is not a number throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to double.
 */
public class DoubleEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Double.valueOf(text.trim()));
    }
}
