/*
 * Trims the text and parses it as a decimal byte; text outside -128..127 throws
 * NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to byte.
 */
public class ByteEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Byte.valueOf(text.trim()));
    }
}
