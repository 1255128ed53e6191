package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes the keys typed on the host keyboard to the VM: a press, the repeats while the key is
 * held, and its release.
 */
public class KeyEventHandler {
    private EventManagerSpi eventManager;
    private final Set<Integer> pressed = new HashSet<Integer>();

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void keyboardKeyPressed(KeyEvent e) {
        if (pressed.add(e.getKeyCode())) {
            eventManager.injectKeyPressedEvent(false, 0, e.getKeyChar(), e.getKeyCode(), e.getModifiersEx());
        } else {
            eventManager.injectKeyRepeatedEvent(false, 0, e.getKeyChar(), e.getKeyCode(), e.getModifiersEx());
        }
    }

    public void keyboardKeyReleased(KeyEvent e) {
        pressed.remove(e.getKeyCode());
        eventManager.injectKeyReleasedEvent(false, 0, e.getKeyChar(), e.getKeyCode(), e.getModifiersEx());
    }

    /**
     * A typed key reached the VM with its press already.
     */
    public void keyboardKeyTyped(KeyEvent e) {
    }
}
