/*
 * Checks the property editors' parsing of text into values: number lists, string lists, rectangles
 * and colors, and the errors raised for a wrong value count or a missing image resource.
 */
package com.sun.jme.toolkit.propertyeditors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyEditor;

import org.junit.Test;

public class PropertyEditorsTest {
    /**
     * Sets the text and returns the value the editor produced, so each assertion checks the parse
     * alone.
     */
    private static Object edit(PropertyEditor editor, String text) {
        editor.setAsText(text);
        return editor.getValue();
    }

    @Test
    public void readsListsOfNumbersAndColorsInBothForms() {
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) edit(new IntArrayEditor(), "1, 2,3"));
        assertArrayEquals(new String[] {"-Xquery", "-help"},
                (String[]) edit(new StringArrayEditor(), "-Xquery, -help"));
        assertEquals(new Rectangle(1, 2, 30, 40), edit(new RectangleEditor(), "1,2,30,40"));
        // Leading spaces and missing spaces are both accepted, and a color can be given as three
        // numbers or as a "#" hex value.
        assertEquals(new Color(1, 2, 3), edit(new ColorEditor(), " 1,2,3"));
        assertEquals(new Color(0xff8000), edit(new ColorEditor(), "#ff8000"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAWrongNumberOfValues() {
        // A rectangle needs four values, so three are rejected.
        new RectangleEditor().setAsText("1,2,3");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAMissingImageResource() {
        // The path names no resource the class loader can find, so the editor has no image to
        // load.
        new IconEditor(getClass().getClassLoader()).setAsText("no/such/icon.png");
    }
}
