package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to char: the first character of the text.
 */
public class CharEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Empty text cannot be converted to a char");
        }
        setValue(Character.valueOf(text.charAt(0)));
    }
}
