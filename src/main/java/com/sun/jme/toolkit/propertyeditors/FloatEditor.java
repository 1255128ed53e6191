/*
 * Trims the text and parses it with Float.valueOf; text that is not a number throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to float.
 */
public class FloatEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Float.valueOf(text.trim()));
    }
}
