package com.sun.kvem;

/**
 * A control that follows the presses and releases of the other buttons.
 */
public interface InputAwareControl extends ButtonsListener {
}
