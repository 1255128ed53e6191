package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;

import org.apache.log4j.Logger;

/**
 * Text to log4j Logger: the logger of that name.
 */
public class LoggerEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(Logger.getLogger(text.trim()));
    }
}
