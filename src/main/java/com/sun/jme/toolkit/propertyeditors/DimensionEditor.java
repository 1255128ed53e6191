/*
 * Gets the ints from IntArrayEditor.ints and requires exactly two; for example "240,320" gives
 * width 240 and height 320.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.awt.Dimension;
import java.beans.PropertyEditorSupport;

/**
 * Text "w,h" to Dimension.
 */
public class DimensionEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        int[] v = IntArrayEditor.ints(text);
        if (v.length != 2) {
            throw new IllegalArgumentException("Expected w,h: " + text);
        }
        setValue(new Dimension(v[0], v[1]));
    }
}
