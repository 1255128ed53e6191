/*
 * Small helpers for comma-separated lists and required system properties.
 */
package com.sun.jme.toolkit.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {
    /**
     * Empty runs between commas are dropped, but a blank item such as the middle of "a, ,b" is
     * kept as an empty string.
     */
    public static List<String> parseList(String s) {
        StringTokenizer st = new StringTokenizer(s, ",");
        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken().trim());
        }
        return list;
    }

    public static String mandatorySystemPropertyValue(String name) {
        String result = System.getProperty(name);
        if (result == null) {
            throw new IllegalArgumentException("Property "
                    + name + " was not set!");
        }
        return result;
    }
}
