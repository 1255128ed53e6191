package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes the keys typed on the host keyboard to the VM: a press, the repeats while the key is
 * held, and its release. The arrows, Enter, F1 and F2 are the device's UP, DOWN, LEFT, RIGHT,
 * FIRE and soft keys (codes -1 to -7); a key with a character sends that character's code.
 */
public class KeyEventHandler {
    private EventManagerSpi eventManager;
    private final Set<Integer> pressed = new HashSet<Integer>();

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * @return the device's key code, 0 for a key the device has not
     */
    static int deviceKeyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP: return -1;
        case KeyEvent.VK_DOWN: return -2;
        case KeyEvent.VK_LEFT: return -3;
        case KeyEvent.VK_RIGHT: return -4;
        case KeyEvent.VK_ENTER: return -5;
        case KeyEvent.VK_F1: return -6;
        case KeyEvent.VK_F2: return -7;
        default:
            return e.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? 0 : e.getKeyChar();
        }
    }

    public void keyboardKeyPressed(KeyEvent e) {
        int code = deviceKeyCode(e);
        if (code == 0) {
            return;
        }
        // Negative codes travel as the key code, character codes as the raw code.
        if (pressed.add(e.getKeyCode())) {
            eventManager.injectKeyPressedEvent(false, code < 0 ? code : 1, code, 0, 0);
        } else {
            eventManager.injectKeyRepeatedEvent(false, code < 0 ? code : 1, code, 0, 0);
        }
    }

    public void keyboardKeyReleased(KeyEvent e) {
        int code = deviceKeyCode(e);
        if (code == 0) {
            return;
        }
        pressed.remove(e.getKeyCode());
        eventManager.injectKeyReleasedEvent(false, code < 0 ? code : 1, code, 0, 0);
    }

    /**
     * A typed key reached the VM with its press already.
     */
    public void keyboardKeyTyped(KeyEvent e) {
    }
}
