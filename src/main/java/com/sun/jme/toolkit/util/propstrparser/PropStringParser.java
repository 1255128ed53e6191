package com.sun.jme.toolkit.util.propstrparser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a property string "key=value,key2=value2", in their order. Blanks around keys and
 * values are dropped; an entry without '=' has an empty value.
 */
public class PropStringParser {
    private final Map<String, String> entries = new LinkedHashMap<String, String>();

    public static PropStringParser createInstance(String properties) {
        PropStringParser parser = new PropStringParser();
        for (String entry : properties.split(",")) {
            if (entry.trim().length() > 0) {
                int equals = entry.indexOf('=');
                String key = equals < 0 ? entry : entry.substring(0, equals);
                parser.entries.put(key.trim(), equals < 0 ? "" : entry.substring(equals + 1).trim());
            }
        }
        return parser;
    }

    public Iterator<Map.Entry<String, String>> iterator() {
        return entries.entrySet().iterator();
    }

    /** @return the key's value as an int, or the default when it is missing or no number */
    public int getIntValue(String key, int defaultValue) {
        try {
            return Integer.parseInt(entries.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
