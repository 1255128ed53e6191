/*
 * Text without a comma goes to Color.decode, which accepts decimal, "#" or "0x" hex, and octal.
 * Comma text must give exactly three ints; a value outside 0..255 makes the Color constructor
 * throw.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.awt.Color;
import java.beans.PropertyEditorSupport;

/**
 * Text "r,g,b" or "#rrggbb" to Color.
 */
public class ColorEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        text = text.trim();
        if (text.indexOf(',') == -1) {
            setValue(Color.decode(text));
            return;
        }
        int[] v = IntArrayEditor.ints(text);
        if (v.length != 3) {
            throw new IllegalArgumentException("Expected r,g,b: " + text);
        }
        setValue(new Color(v[0], v[1], v[2]));
    }
}
