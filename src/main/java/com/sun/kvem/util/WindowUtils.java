package com.sun.kvem.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.UIManager;

/**
 * Places windows on the screen.
 */
public class WindowUtils {
    /**
     * Centres the window on the usable screen.
     */
    public static void place(Window window) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setLocation(screen.x + Math.max(0, (screen.width - window.getWidth()) / 2),
                screen.y + Math.max(0, (screen.height - window.getHeight()) / 2));
    }

    /**
     * Centres the window over the component, or on the screen without one.
     */
    public static void center(Window window, Component component) {
        window.setLocationRelativeTo(component);
    }

    /**
     * Puts the window to the right of the other, or to its left where the screen ends.
     */
    public static void placeNextTo(Window window, Window other) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int x = other.getX() + other.getWidth();
        if (x + window.getWidth() > screen.x + screen.width) {
            x = Math.max(screen.x, other.getX() - window.getWidth());
        }
        window.setLocation(x, other.getY());
    }

    /**
     * @return the height of the labels' default font
     */
    public static int getDefaultLabelFontHeight() {
        return UIManager.getFont("Label.font").getSize();
    }
}
