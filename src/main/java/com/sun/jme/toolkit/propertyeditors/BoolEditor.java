/*
 * Trims the text and calls Boolean.valueOf, so only "true", in any case, gives true; any other
 * text gives false.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Text to boolean.
 */
public class BoolEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Boolean.valueOf(text.trim()));
    }
}
