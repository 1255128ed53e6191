package com.sun.kvem;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A control on the skin of a device (a button, the touch screen).
 */
public interface DeviceInput {
    /**
     * @return true when the control took the key
     */
    boolean accept(KeyEvent event);

    /**
     * @return true when the control took the mouse event at x, y of the unscaled skin
     */
    boolean accept(MouseEvent event, int x, int y);

    void paint(Graphics g);

    /**
     * @return the cursor over the control, or null
     */
    Cursor getActiveCursor();

    void reposition(PositionTranslator translator);
}
