/*
 * Trims the text and parses it as a decimal long; out-of-range or non-numeric text throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to long.
 */
public class LongEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Long.valueOf(text.trim()));
    }
}
