package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints over the screen after it is painted.
 */
public interface ScreenExtension {
    void postPaintHook(Graphics g, Rectangle bounds);
}
