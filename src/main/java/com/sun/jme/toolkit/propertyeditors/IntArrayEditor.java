/*
 * Splits the text with StringUtils.parseList and parses each item with Integer.parseInt; an item
 * that is not a number throws NumberFormatException.
 */
package com.sun.jme.toolkit.propertyeditors;

import com.sun.jme.toolkit.bootstrap.StringUtils;

import java.beans.PropertyEditorSupport;
import java.util.List;

/**
 * Text to int[]: a comma list of numbers.
 */
public class IntArrayEditor extends PropertyEditorSupport {
    @Override
    public void setAsText(String text) {
        setValue(ints(text));
    }

    /**
     * The Color, Dimension, Point and Rectangle editors share this split and check the count of
     * values themselves.
     */
    static int[] ints(String text) {
        List<String> items = StringUtils.parseList(text);
        int[] values = new int[items.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(items.get(i));
        }
        return values;
    }
}
