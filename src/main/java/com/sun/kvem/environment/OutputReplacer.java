package com.sun.kvem.environment;

/**
 * Watches a child's output byte by byte and gives the text that replaces it once it sees what it
 * looks for.
 */
public interface OutputReplacer {
    /**
     * @return the replacement text, or null while there is no match
     */
    String checkMatch(byte b);
}
