package com.sun.kvem;

/**
 * Makes a screen a touch screen; with eventOnMouseMove the pen moves without a pressed button
 * reach the VM too.
 */
public class TouchScreenSupport {
    private boolean eventOnMouseMove;

    public void setEventOnMouseMove(boolean eventOnMouseMove) {
        this.eventOnMouseMove = eventOnMouseMove;
    }

    public boolean isEventOnMouseMove() {
        return eventOnMouseMove;
    }
}
