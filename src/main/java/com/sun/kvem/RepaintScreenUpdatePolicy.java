package com.sun.kvem;

/**
 * The update policy that repaints each changed area of the screen's face at once.
 */
public class RepaintScreenUpdatePolicy implements ScreenUpdatePolicy, ObservableGraphics.Observer {
    private ScreenSpi screen;

    public void setScreen(ScreenSpi screen) {
        this.screen = screen;
    }

    public void updateFace(int x, int y, int width, int height) {
        screen.updateComponent(x, y, width, height);
    }

    public void update(ObservableGraphics g, int x, int y, int width, int height) {
        screen.updateComponent(x, y, width, height);
    }
}
