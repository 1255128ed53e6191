package com.sun.kvem;

/**
 * Told when any button of the device state is pressed or released.
 */
public interface ButtonsListener {
    void buttonPressed(Object button);

    void buttonReleased(Object button);
}
