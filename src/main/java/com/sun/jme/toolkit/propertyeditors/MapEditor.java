/*
 * Splits the text into items with StringUtils.parseList and splits each item at its first '='. Key
 * and value each go through the editor the manager finds for the matching type parameter. The
 * result is a LinkedHashMap that keeps the order of the items.
 */
package com.sun.jme.toolkit.propertyeditors;

import com.sun.jme.toolkit.bootstrap.GenericsPropertyEditorSupport;
import com.sun.jme.toolkit.bootstrap.PropertyEditorManager;
import com.sun.jme.toolkit.bootstrap.StringUtils;

import java.beans.PropertyEditor;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text "key=value,key2=value2" to a Map; keys and values are converted by the editors of the
 * map's type parameters, or kept as text when there is none.
 */
public class MapEditor extends GenericsPropertyEditorSupport {
    private final PropertyEditorManager propertyEditorManager;

    public MapEditor(PropertyEditorManager propertyEditorManager) {
        this.propertyEditorManager = propertyEditorManager;
    }

    @Override
    public void setAsText(String text) {
        // Index 0 is the key type and index 1 the value type, as getParameterType reports them for
        // the target map.
        Class keyType = getParameterType(0);
        Class valueType = getParameterType(1);
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        for (String item : StringUtils.parseList(text)) {
            // Only the first '=' splits the item, so "a=b=c" gives key "a" and value "b=c"; an
            // item without '=' fails the whole text.
            int eq = item.indexOf('=');
            if (eq == -1) {
                throw new IllegalArgumentException("Expected key=value: " + item);
            }
            // A repeated key keeps its first position, and the later value wins.
            map.put(convert(keyType, item.substring(0, eq).trim()),
                    convert(valueType, item.substring(eq + 1).trim()));
        }
        setValue(map);
    }

    private Object convert(Class type, String text) {
        PropertyEditor editor = propertyEditorManager.findEditor(type);
        // With no editor for the type, the trimmed text itself becomes the key or value.
        if (editor == null) {
            return text;
        }
        // The editor's value is read right after setAsText, so the key and the value each get
        // their own conversion even when both types share one editor.
        editor.setAsText(text);
        return editor.getValue();
    }
}
