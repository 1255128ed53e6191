/*
 * Label that shows one object property by reflection; setObject and setProperty must both be
 * called before start, which calls the public getter and shows its result.
 */
package com.sun.jme.toolkit.ui.util;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.swing.JLabel;

public class PropertyLabel extends JLabel {
    private Object object;
    private String property;

    public void setObject(Object o) {
        object = o;
    }

    public void setProperty(String s) {
        property = s;
    }

    public void start() throws Exception {
        Class clazz = object.getClass();
        // For property "count" this looks up a public no-argument getCount.
        Method m = clazz.getMethod(getterName(property));
        Object value = m.invoke(object);
        // A null getter result is shown as the text "null".
        setText(String.valueOf(value));
    }

    private static String getterName(String field) {
        return "get" + capitalize(field);
    }
    
    static String capitalize(String s) {
       if (s == null || s.length() == 0) return s;
       // English locale keeps the capital independent of the default locale.
       return s.substring(0,1).toUpperCase(Locale.ENGLISH) + s.substring(1);
    }
    
}
