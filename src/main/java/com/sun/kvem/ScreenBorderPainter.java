package com.sun.kvem;

import java.awt.Graphics;

/**
 * Paints on the border of the screen's face (status icons, say).
 */
public interface ScreenBorderPainter {
    void paint(Graphics g);
}
