package com.sun.kvem;

/**
 * Told when the device turns.
 */
public interface EmulatorRotationListener {
    void notifyRotationChanged(Orientation orientation);
}
