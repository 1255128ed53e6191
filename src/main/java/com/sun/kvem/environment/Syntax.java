package com.sun.kvem.environment;

/**
 * Holds the output replacers that StreamCopier asks about each byte of a child's output.
 */
public class Syntax {
    private static final Syntax INSTANCE = new Syntax();

    private OutputReplacer[] outputReplacers = new OutputReplacer[0];

    public static Syntax getInstance() {
        return INSTANCE;
    }

    public synchronized void setOutputReplacerList(OutputReplacer[] outputReplacers) {
        this.outputReplacers = outputReplacers;
    }

    /**
     * @return the text of the first replacer that matches, or null
     */
    public synchronized String checkMatch(byte b) {
        for (OutputReplacer replacer : outputReplacers) {
            String replacement = replacer.checkMatch(b);
            if (replacement != null) {
                return replacement;
            }
        }
        return null;
    }
}
