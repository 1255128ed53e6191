/*
 * A button that switches an input state of the device state on and off through a four-step cycle
 * driven by button-release notifications. Releasing this button once turns the input state on;
 * releasing it again before any other button makes it stick. If another button is released first,
 * the input state is turned off again, so it covers a single following press.
 */
package com.sun.kvem;

import java.awt.event.InputEvent;

import org.apache.log4j.Logger;

public class StickyModifierButton extends Button
    implements InputAwareControl
{
    private static final Logger LOGGER
        = Logger.getLogger(StickyModifierButton.class);
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_ACTIVATING = 1;
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_DEACTIVATING = 3;

    /**
     * Identifier passed to the device state's activate and deactivate calls.
     */
    private int inputState;

    private transient int state = STATE_INACTIVE;

    public StickyModifierButton() {
        super();
    }
    
    public void setInputState(
        final int inputState)
    {
        this.inputState = inputState;
    }

    protected void handleKeyPressed(
        final InputEvent event)
    {
    }

    protected void handleKeyReleased(
        final InputEvent event)
    {
    }
    
    public void buttonPressed(
        final Object source)
    {
    }
    
    public void buttonReleased(
        final Object source)
    {
        // Releases of other buttons matter only in the two transitional steps: ACTIVATING returns
        // to INACTIVE and turns the input state off, and DEACTIVATING returns to ACTIVE and turns
        // it on again.
        if (source != this) {
            switch (state) {
                case STATE_ACTIVATING:
                {
                    state = STATE_INACTIVE;
                    this.deviceState.deactivateInputState(inputState);
                }
                break;

                case STATE_DEACTIVATING:
                {
                    state = STATE_ACTIVE;
                    this.deviceState.activateInputState(inputState);
                }
                break;
            }

            return;
        }

        // Own releases run INACTIVE, ACTIVATING, ACTIVE, DEACTIVATING and back to INACTIVE. Only
        // the first release turns the input state on and only the fourth turns it off, so
        // switching off a stuck state takes two releases in a row.
        switch (state) {
            case STATE_INACTIVE:
            {
                state = STATE_ACTIVATING;

                this.deviceState.activateInputState(
                    inputState);
            }
            break;

            case STATE_ACTIVATING:
            {
                state = STATE_ACTIVE;
            }
            break;

            case STATE_ACTIVE:
            {
                state = STATE_DEACTIVATING;
            }
            break;

            case STATE_DEACTIVATING:
            {
                state = STATE_INACTIVE;
                this.deviceState.deactivateInputState(inputState);
            }
            break;
        }
    }

}
