package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.InputEvent;

/**
 * A key of the skin (keypad, soft key, navigation key): pressing it, with the mouse or with one
 * of its host keys, sends its key code to the VM.
 */
public class KeyButton extends Button {
    private EventManagerSpi eventManager;
    private int keyCode;

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * The key code the VM gets: a number (negative for UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5
     * and the soft keys -6, -7; the character code otherwise) or a key name of KeyEvent.
     */
    public void setKeyCode(String keyCode) {
        this.keyCode = parseActivatorKeyCode(keyCode);
    }

    /**
     * A host key that presses this button too, as a number or a key name.
     */
    public void setKeyTrigger(String key) {
        addKeyCodeTrigger(parseActivatorKeyCode(key));
    }

    // Negative codes travel as the key code, character codes as the raw code.
    protected void handleKeyPressed(InputEvent event) {
        eventManager.injectKeyPressedEvent(true, keyCode < 0 ? keyCode : 1, keyCode, 0, 0);
    }

    protected void handleKeyReleased(InputEvent event) {
        eventManager.injectKeyReleasedEvent(true, keyCode < 0 ? keyCode : 1, keyCode, 0, 0);
    }
}
