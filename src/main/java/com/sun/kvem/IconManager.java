package com.sun.kvem;

/**
 * Shows the status icons of the device (for example the domain or a camera's flash).
 */
public interface IconManager {
    void setIconState(String iconName, String state);
}
