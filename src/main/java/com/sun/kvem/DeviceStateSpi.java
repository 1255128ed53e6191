package com.sun.kvem;

import java.awt.Shape;

/**
 * Extends DeviceSkin and provides SPIs needed to manipulate device state.
 */

public interface DeviceStateSpi extends DeviceSkin {
    /**
     * Causes the windows graphics to update itself immediately.
     *
     * @param r the Rectangle to update
     */
    void repaintNow(Shape r);

    /**
     * Activates one of the image mapped lights
     *
     * @param channel The channel to turn on.
     */
    void activateInputState(int channel);

    /**
     * Deactivates one of the image mapped lights
     *
     * @param channel The channel to turn off.
     */
    void deactivateInputState(int channel);

    /**
     * Returns the state of the internal state machine (each bit is a
     * separate channel.)
     */
    int getInputState();
    
    /**
     * Notifies this skin a button has been pressed
     */
    void buttonPressed(Object button);

    /**
     * Notifies this skin a button has been unpressed
     */
    void buttonReleased(Object button);

    /* 
     * BEGIN Screen Rotation Support
     */
    /**
     * Return the current orientation of the Screen.
     *
     * @see com.sun.kvem.Orientation
     *
     * @return a value of Orientation permitted by the SupportedOrientation
     * value associated with this skin
     */
    Orientation getOrientation();
    
    /**
     * Returns an implementation specific value indicating
     * the device type and orientation value associated with
     * the primary Screen associated with this skin.
     *
     * @return device type specific primary screen id
     */
    Object getPrimaryScreen();

    /**
     * Returns the orientations this skin supports.
     */
    SupportedOrientations getSupportedOrientations();
    /* 
     * END Screen Rotation Support
     */
}
