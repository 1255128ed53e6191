package com.sun.kvem;

/**
 * Turns the changes of a screen's face into repaints.
 */
public interface ScreenUpdatePolicy {
    void updateFace(int x, int y, int width, int height);
}
