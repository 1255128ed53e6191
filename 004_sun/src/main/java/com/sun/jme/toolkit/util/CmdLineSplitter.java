package com.sun.jme.toolkit.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a command line into arguments at blanks, keeping text in double quotes together, and
 * replaces the placeholders set with their values.
 */
public class CmdLineSplitter {
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public void setProperty(String placeholder, String value) {
        properties.put(placeholder, value);
    }

    public List<String> splitCommandLine(String commandLine) {
        List<String> arguments = new ArrayList<String>();
        StringBuilder argument = null;
        boolean quoted = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (argument == null) {
                    argument = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (argument != null) {
                    arguments.add(replace(argument.toString()));
                    argument = null;
                }
            } else {
                if (argument == null) {
                    argument = new StringBuilder();
                }
                argument.append(c);
            }
        }
        if (argument != null) {
            arguments.add(replace(argument.toString()));
        }
        return arguments;
    }

    private String replace(String argument) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            argument = argument.replace(property.getKey(), property.getValue());
        }
        return argument;
    }
}
