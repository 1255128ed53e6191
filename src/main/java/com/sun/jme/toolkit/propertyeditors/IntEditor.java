/*
 * Trims the text and parses it as a decimal int; out-of-range or non-numeric text throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to int.
 */
public class IntEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Integer.valueOf(text.trim()));
    }
}
