/*
 * Measures and draws text in the font of the device's screen; the two drawing methods also report
 * the area they drew, so that a caller can repaint only that area.
 */
package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A font of the device's screen.
 */
public interface EMFont {
    void setUnderlineStyle(boolean on, int height, int offset);

    void setUnderlineStyle(boolean on);

    int getHeight();

    int stringWidth(String str);

    int charsWidth(char[] ch, int offset, int length);

    int charWidth(char ch);

    int getAscent();

    int getDescent();

    int getLeading();

    /**
     * @return the area drawn
     */
    Rectangle drawString(Graphics g, String str, int x, int y);

    /**
     * Draws length characters of ch, starting at offset, with x and y used as in drawString, and
     * returns the area drawn.
     */
    Rectangle drawChars(Graphics g, char[] ch, int offset, int length, int x, int y);
}
