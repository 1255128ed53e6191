package com.sun.jme.toolkit.tray;

import java.awt.AWTException;

/**
 * Shows the device manager's icon, its menu of items and notifications in a system tray.
 */
public interface SystemTrayAdapter {
    void start() throws AWTException;

    void stop();

    void addItem(IconItem item);

    void showMessage(String caption, String message);
}
