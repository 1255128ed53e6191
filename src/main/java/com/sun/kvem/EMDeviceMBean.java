package com.sun.kvem;

/**
 * Management interface of the emulated device.
 */
public interface EMDeviceMBean {
    boolean supportsRotation();

    boolean isActive();

    void rotateClockwise();

    void rotateCounterclockwise();
}
