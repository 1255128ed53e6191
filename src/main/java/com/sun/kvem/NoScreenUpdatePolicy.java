package com.sun.kvem;

/**
 * The update policy of a screen that none is set for: changes are not shown.
 */
public class NoScreenUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {
    public void updateFace(int x, int y, int width, int height) {
    }

    public void update(ObservableGraphics g, int x, int y, int width, int height) {
    }
}
