package com.sun.jme.toolkit.ui.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Facts of the user's screen.
 */
public class UIUtils {
    /**
     * @return the size of the screen less the task bars and panels
     */
    public static Dimension getUsableScreenSize() {
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Dimension(bounds.width, bounds.height);
    }
}
