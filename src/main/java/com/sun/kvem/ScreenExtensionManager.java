package com.sun.kvem;

/**
 * Holds the extensions painted over a screen.
 */
public interface ScreenExtensionManager {
    void addScreenExtension(ScreenExtension extension);

    void removeScreenExtension(ScreenExtension extension);
}
