package com.sun.jme.toolkit.dllloader;

/**
 * Loads the toolkit's native libraries from java.library.path.
 */
public class DllLoader {
    /**
     * @throws UnsatisfiedLinkError when the library is not there
     */
    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }
}
