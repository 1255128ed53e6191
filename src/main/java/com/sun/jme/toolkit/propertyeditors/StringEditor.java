package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to String: the text as it is.
 */
public class StringEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(text);
    }
}
