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
     * The key code the VM gets: a number or a key name ("UP", "SOFT1" is not one; "F1" is).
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

    protected void handleKeyPressed(InputEvent event) {
        eventManager.injectKeyPressedEvent(true, 0, 0, keyCode, 0);
    }

    protected void handleKeyReleased(InputEvent event) {
        eventManager.injectKeyReleasedEvent(true, 0, 0, keyCode, 0);
    }
}
