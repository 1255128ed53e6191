/*
 * Holds an INI-style file as named sections of key-value pairs, reads and writes it, and overlays
 * Java properties onto it. load parses lines into a fresh map of sections and swaps it in at the
 * end. save writes the unnamed section first and then each named one under a bracketed header.
 * Values are unescaped on read and escaped on write, so carriage returns, newlines and backslashes
 * survive the round trip. mergeProperties maps keys of the form prefix.section.key onto existing
 * sections, with "NULL" meaning delete.
 */
package com.sun.jme.emulator.cldc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

final class JwcProperties {
    private static final Logger logger = Logger.getLogger(JwcProperties.class);

    /**
     * Maps section name to its section; the empty name holds keys that come before any header.
     */
    private Map<String, Section> sections = new HashMap<String, Section>();

    /**
     * Also what "[]" parses to, so an empty header switches back to the unnamed section.
     */
    private static final String NO_PREFIX_SECTION = "";

    public JwcProperties() {
    }

    public void load(BufferedReader reader) throws IOException {
        Map<String, Section> newSections = new HashMap<String, Section>();
        String currentName = NO_PREFIX_SECTION;
        Section current = new Section();

        String line;
        in:
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (skipLine(line)) {
                continue in;
            }

            String newSectionName = getSectionName(line);

            if (newSectionName != null) {
                // new section
                if (newSectionName.equals(currentName)) {
                    // A header that repeats the current section changes nothing.
                    continue in;
                }

                // add current section to map, prepare new section
                newSections.put(currentName, current);
                currentName = newSectionName;
                // A header seen earlier returns its stored section, so repeated "[a]" blocks merge
                // into one and later values for a key win.
                current = newSections.get(currentName);
                if (current == null) {
                    current = new Section();
                }
            } else {
                // next key-value pair for current section
                try {
                    addPropertyFromString(current, line);
                } catch (IllegalArgumentException e) {
                    // Lines without '=' are logged and dropped rather than failing the load.
                    logger.debug(e.getMessage());
                }
            }
        }

        // Stores the last open section, which the loop has not stored yet.
        newSections.put(currentName, current);

        // Swapped in only after the whole reader is consumed, so an IOException part way through
        // leaves the previous sections untouched.
        sections = newSections;
    }

    public void save(PrintWriter writer) throws IOException {
        // The unnamed section is written first and without a header, so its keys come before any
        // "[name]" line when read back.
        Section keyValueSection = sections.get(NO_PREFIX_SECTION);

        if (keyValueSection != null) {
            saveSection(writer, keyValueSection);
            writer.println();
        }

        // Named sections follow in HashMap order, which is unspecified, so their order in the file
        // may differ from the source.
        for (Map.Entry<String, Section> e : sections.entrySet()) {
            String name = e.getKey();

            if (name.length() == 0) {
                continue;
            }

            writer.println("[" + name + "]");
            saveSection(writer, e.getValue());
            writer.println();
        }
    }

    private static void addPropertyFromString(Section section, String property) throws IllegalArgumentException {
        // Splits at the first '=', so "a = b=c" gives key "a" and value "b=c"; both are trimmed,
        // so spaces around a value are lost.
        int delimIndex = property.indexOf('=');

        if (delimIndex == -1) {
            throw new IllegalArgumentException("The \"" + property + "\"" + " is an invalid \"<key> = <value>\" pair!");
        }

        String key = property.substring(0, delimIndex).trim();
        String value = unescapeString(property.substring(delimIndex + 1).trim());
        section.setProperty(key, value);
    }

    private static String getSectionName(String section) {
        // The line is already trimmed but the name is not, so "[ a ]" names " a ".
        if (section.startsWith("[") && section.endsWith("]")) {
            return section.substring(1, section.length() - 1);
        }

        return null;
    }

    private static boolean skipLine(String line) {
        if (line.length() == 0) {
            return true;
        }

        // Only the first character marks a comment; a ';' later in the line stays part of the
        // value.
        switch (line.charAt(0)) {
            case ';': //semicolon indicates comments.
            case '#': //hash mark indicates comments.
            case '%': //percent sign indicates comments.
                return true;
        }

        return false;
    }

    /**
     * Example: the text a\nb becomes a, a newline character, b; a trailing lone backslash is
     * dropped.
     */
    private static String unescapeString(String value) {
        StringBuffer result = new StringBuffer(value.length());
        char[] chars = value.toCharArray();

        boolean escapedChar = false;
        for (int i = 0; i < chars.length; i++) {
            if (escapedChar) {
                result.append(unescapeCharacter(chars[i]));
                escapedChar = false;
            } else {
                if (chars[i] == '\\') {
                    escapedChar = true;
                } else {
                    result.append(chars[i]);
                }
            }
        }

        return result.toString();
    }

    /**
     * Only r and n are special; any other escaped character, including a backslash, stands for
     * itself.
     */
    private static char unescapeCharacter(char c) {
        switch (c) {
            case 'r':
                return '\r';
            case 'n':
                return '\n';
        }

        return c;
    }

    private static void saveSection(PrintWriter writer, Section section) throws IOException {
        for (Iterator iter = section.iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            String s = escapeString((String) e.getValue());
            writer.print((String) e.getKey());
            writer.print(" = ");
            writer.println(s);
        }
    }

    /**
     * Inverse of unescapeString for backslash, carriage return and newline, so a value containing
     * a newline is still written on one line.
     */
    private static String escapeString(String value) {
        StringBuffer result = new StringBuffer(value.length());
        char[] chars = value.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '\\':
                    result.append("\\\\");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                default:
                    result.append(chars[i]);
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Example: ("jwc", "net") gives "jwc.net"; an empty part drops the dot, so ("jwc", "") gives
     * "jwc".
     */
    private static String prependPrefix(String prefix, String section) {
        if (section.length() == 0) {
            return prefix;
        }

        if (prefix.length() == 0) {
            return section;
        }

        return prefix + "." + section;
    }

    /**
     * For each key already in the section, looks up prefix.key in props. "NULL" in any case
     * deletes the key and any other value replaces it. The used key is removed from props, so
     * props is left with only keys the section lacked. Removal and setValue act through the live
     * HashMap entry iterator.
     */
    private static void updateProperties(Section section, Properties props, String prefix) {
        String key, newValue;

        for (Iterator iter = section.iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();

            key = prependPrefix(prefix, (String) e.getKey());

            newValue = props.getProperty(key);

            if (newValue != null) {
                /*
                 * Null value indicates that property
                 * must be removed.
                 */
                if (newValue.equalsIgnoreCase("NULL")) {
                    iter.remove();
                    logger.trace("Removed property \"" + (String) e.getKey() + "\"");
                } else {
                    e.setValue(newValue);
                }

                props.remove(key);
            }
        }
    }

    /**
     * Example with prefix "jwc": "jwc.net.timeout=5" sets timeout in section "net" if that section
     * exists. If it does not, the value goes into the unnamed section under key "net.timeout".
     * "jwc.level=2" sets level there. Properties not starting with the prefix are ignored, and no
     * named section is ever created here.
     */
    public void mergeProperties(Properties props, String prefix) {
        String key, property, newValue;
        Section s = null;
        String current = null;
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            key = (String) entry.getKey();
            newValue = (String) entry.getValue();

            if (key.startsWith(prefix)) {
                String sectionName = getSectionName(key, prefix);

                s = sections.get(sectionName);
                if (s == null) {
                    sectionName = NO_PREFIX_SECTION;
                    s = sections.get(sectionName);
                    if (s == null) {
                        s = new Section();
                        sections.put(sectionName, s);
                    }
                }

                property = getCleanPropertyName(key, prefix, sectionName);
                if (property != null) {
                    // "NULL" in any case deletes the key; a key that is already absent is only
                    // traced.
                    if (newValue.equalsIgnoreCase("NULL")) {
                        current = s.removeProperty(property);
                        if (current == null) {
                            logger.trace("No such property: " + property);
                        }
                        continue;
                    }

                    if (s == null) {
                        s = new Section();
                        sections.put(sectionName, s);
                    }

                    s.setProperty(property, newValue);
                }
            }
        }
    }

    /**
     * Returns null when the key does not begin with the section's full dotted prefix, and the
     * caller then skips the property.
     */
    private String getCleanPropertyName(String key, String prefix, String sectionName) {
        String sectionPrefix = prependPrefix(prefix, sectionName) + ".";

        if (key.startsWith(sectionPrefix)) {
            return key.substring(sectionPrefix.length());
        }

        return null;
    }

    private String getSectionName(String key, String prefix) {
        String sectionName = NO_PREFIX_SECTION;

        if (key.startsWith(prefix)) {
            // Searches from just past the separator after the prefix; with no further dot the key
            // belongs to the unnamed section. Example: prefix "jwc" and key "jwc.net.timeout" give
            // index 7 and name "net".
            int index = key.indexOf(".", prefix.length() + 1);
            if (index > 0) {
                sectionName = key.substring(prefix.length() + 1, index);

            }
        }

        return sectionName;
    }

    /**
     * Thin wrapper over a HashMap whose iterator exposes the live entries, so callers can update
     * or remove through them.
     */
    private static final class Section {
        private final Map<String, String> properties = new HashMap<String, String>();

        public Section() {
        }

        public void setProperty(String key, String value) {
            properties.put(key, value);
        }

        public String getProperty(String key) {
            return (String) properties.get(key);
        }

        public String removeProperty(String key) {
            return (String) properties.remove(key);
        }

        public Iterator<Map.Entry<String, String>> iterator() {
            return properties.entrySet().iterator();
        }
    }
}
