package com.sun.kvem;

/**
 * Management interface of a screen.
 */
public interface ScreenImplMBean {
    boolean isTouch();

    boolean isEventOnMouseMove();
}
