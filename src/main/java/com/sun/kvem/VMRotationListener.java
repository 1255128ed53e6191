package com.sun.kvem;

/**
 * Told when the VM turns a screen.
 */
public interface VMRotationListener {
    void notifyRotationChanged(Object source, Orientation orientation);
}
