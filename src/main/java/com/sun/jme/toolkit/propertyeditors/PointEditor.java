/*
 * Gets the ints from IntArrayEditor.ints and requires exactly two; for example "10,20" gives x 10
 * and y 20.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.awt.Point;
import java.beans.PropertyEditorSupport;

/**
 * Text "x,y" to Point.
 */
public class PointEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        int[] v = IntArrayEditor.ints(text);
        if (v.length != 2) {
            throw new IllegalArgumentException("Expected x,y: " + text);
        }
        setValue(new Point(v[0], v[1]));
    }
}
