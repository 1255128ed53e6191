package com.sun.kvem;

/**
 * Told when the device switches to another state (for example a clamshell opened).
 */
public interface EmulatorStateListener {
    void notifyStateChanged(DeviceStateSpi state);
}
