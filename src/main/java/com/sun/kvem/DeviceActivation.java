package com.sun.kvem;

/**
 * Told by the VM when it is ready for input.
 */
public interface DeviceActivation {
    void setActiveWithLock(boolean active);
}
