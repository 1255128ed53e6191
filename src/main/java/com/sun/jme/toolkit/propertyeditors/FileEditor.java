/*
 * Trims the text and wraps it as a File path; nothing checks whether the file exists.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;
import java.io.File;

/**
 * Text to File: the path.
 */
public class FileEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(new File(text.trim()));
    }
}
