package com.sun.kvem;

import java.awt.event.KeyEvent;

/**
 * Key codes by their names, as KeyEvent names them without VK_ (for example "ENTER", "F1",
 * "NUMPAD5").
 */
public class KeyEventHelper {
    public static int getCode(String name) {
        try {
            return KeyEvent.class.getField("VK_" + name.trim().toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown key " + name);
        }
    }
}
