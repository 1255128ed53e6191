package com.sun.jme.toolkit.propertyeditors;

import com.sun.jme.toolkit.bootstrap.StringUtils;

import java.beans.PropertyEditorSupport;

/**
 * Text to String[]: a comma list, each item trimmed.
 */
public class StringArrayEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(StringUtils.parseList(text).toArray(new String[0]));
    }
}
