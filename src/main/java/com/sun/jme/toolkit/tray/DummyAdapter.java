package com.sun.jme.toolkit.tray;

import org.apache.log4j.Logger;

/**
 * The adapter where there is no system tray: no icon and no menu; notifications go to the log.
 */
class DummyAdapter implements SystemTrayAdapter {
    private static final Logger LOGGER = Logger.getLogger(DummyAdapter.class);

    public void start() {
        LOGGER.info("No system tray, the device manager runs without its icon");
    }

    public void stop() {
    }

    public void addItem(IconItem item) {
    }

    public void showMessage(String caption, String message) {
        LOGGER.info(caption + ": " + message);
    }
}
