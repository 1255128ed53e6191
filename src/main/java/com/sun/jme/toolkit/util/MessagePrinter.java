package com.sun.jme.toolkit.util;

/**
 * Shows a status message to the user.
 */
public interface MessagePrinter {
    void printMessage(String msg);
}
