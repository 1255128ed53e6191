/*
 * Gets the ints from IntArrayEditor.ints and requires exactly four; for example "0,0,240,320"
 * gives a 240 by 320 rectangle at the origin.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.awt.Rectangle;
import java.beans.PropertyEditorSupport;

/**
 * Text "x,y,width,height" to Rectangle.
 */
public class RectangleEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        int[] v = IntArrayEditor.ints(text);
        if (v.length != 4) {
            throw new IllegalArgumentException("Expected x,y,width,height: " + text);
        }
        setValue(new Rectangle(v[0], v[1], v[2], v[3]));
    }
}
