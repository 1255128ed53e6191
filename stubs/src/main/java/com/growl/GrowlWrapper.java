package com.growl;

import org.apache.log4j.Logger;

/**
 * Stand-in (stubs/) for the Growl notification binding of Mac OS X, which cannot be had. Growl
 * is never ready here (state 1), so its callers use their own notifications; a notification sent
 * anyway goes to the log.
 */
public class GrowlWrapper {
    private static final Logger LOGGER = Logger.getLogger(GrowlWrapper.class);
    private final String appName;

    public GrowlWrapper(String appName, String appId, String[] allNotes, String[] defaultNotes) {
        this.appName = appName;
    }

    public int getState() {
        return 1;
    }

    public void notify(String note, String title, String message) {
        LOGGER.info(appName + " [" + note + "] " + title + ": " + message);
    }
}
