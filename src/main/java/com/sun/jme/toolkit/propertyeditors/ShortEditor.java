/*
 * Trims the text and parses it as a decimal short; text outside -32768..32767 throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to short.
 */
public class ShortEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Short.valueOf(text.trim()));
    }
}
