package com.sun.kvem;

/**
 * A skin which supports manipulating the backlight should allow those SPIs
 * used to do this to mix in this class.
 */

public interface BacklightSupport {

    /**
     * Turn the backlight on (true) or off (false) according to state.
     *
     * @param state the state of the backlight
     */
    void setBacklight(boolean state);

}
