package com.sun.jme.emulator.generic;

/**
 * Takes the emulator option -Xminimized: the device starts minimized.
 */
public class XminimizedArgumentProcessor {
    private boolean minimized;

    /**
     * @return the index after the argument when it was -Xminimized, else index
     */
    public int process(String[] args, int index) {
        if (args[index].equals("-Xminimized")) {
            minimized = true;
            return index + 1;
        }
        return index;
    }

    public boolean isMinimized() {
        return minimized;
    }
}
