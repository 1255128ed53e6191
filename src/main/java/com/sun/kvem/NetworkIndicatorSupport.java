package com.sun.kvem;

/**
 * Shows the network activity of the device.
 */
public interface NetworkIndicatorSupport {
    void setNetworkIndicator(int level);
}
