package com.sun.jme.toolkit.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces the placeholders set with their values in a command line, then splits it into arguments
 * at blanks, keeping text in double quotes together.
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
        for (char c : replace(commandLine).toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (argument == null) {
                    argument = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (argument != null) {
                    arguments.add(argument.toString());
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
            arguments.add(argument.toString());
        }
        return arguments;
    }

    /** Appends the value in double quotes, so that it stays one argument. */
    public static void appendQuotedValue(StringBuilder sb, String value) {
        sb.append('"').append(value).append('"');
    }

    private String replace(String argument) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            argument = argument.replace(property.getKey(), property.getValue());
        }
        return argument;
    }
}
