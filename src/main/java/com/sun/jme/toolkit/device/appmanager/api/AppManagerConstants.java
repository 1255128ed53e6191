package com.sun.jme.toolkit.device.appmanager.api;

/** 
 * Constants shared with the application manager: application
 * states, application events and run flags.
*/
public final class AppManagerConstants {

    // Prevent instantiation
    private AppManagerConstants() {
    }
    
    /*
     * Application states.
     */
    // When an application is uninstalled.
    public static final int STATE_APP_UNINSTALLED = 0;

    // When an application goes from uninstalled to installed
    // or going from running to paused including resume.
    public static final int STATE_APP_INSTALLED = 1;

    // When an application goes from paused to running.
    public static final int STATE_APP_RUNNING = 2;

    // When an application goes from running to paused
    // including from initalize to pause and
    // destroyApp to pause.
    // After this state, an application can only get to INSTALLED
    // via resume, or UNINSTALLED after destroyApp.
    public static final int STATE_APP_STOPPED = 3;

    // When an application goes from destroyed/paused to coming in foreground. 
    public static final int STATE_APP_MOVED_TO_FOREGROUND = 4;

    // An application goes says AMS that it is installed
    // and also create midlet instance through createMIDlet
    public static final int STATE_APP_MIDLET_INSTALLED = 5;

    // Mask and shift for the state value
    public static final int STATE_MASK = 0xff;
    /**
     * A state fits in the low byte, and shifting by 8 reaches the next byte. For 0x0203, 0x0203 &
     * STATE_MASK is 3, and (0x0203 >> STATE_SHIFT) & STATE_MASK is 2.
     */
    public static final int STATE_SHIFT = 8;

    /*
     * Application events.
     */

    // When an application goes from uninstalled to installed.
    public static final int EVENT_APP_INSTALLED = 0x1;

    // When an application is started.
    public static final int EVENT_APP_STARTED = 0x102;

    // When an application is stopped.
    public static final int EVENT_APP_STOPPED = 0x201;

    // When a MIDlet is stopped.
    public static final int EVENT_APP_MIDLET_STOPPED = 0x205;

    // When an application is removed.
    public static final int EVENT_APP_REMOVED = 0x100;

    /* Event for reporting error from application startup. */
    public static final int EVENT_APP_ERROR_STARTED = 0x203;

    /*
     * Event for reporting application moved to foreground
     * from destroyed/paused state.
     */
    public static final int EVENT_APP_MOVED_TO_FOREGROUND_STARTED = 0x204;

    /* Event for reporting error during application installation. */
    public static final int EVENT_APP_ERROR_INSTALLED = 10;

    /*
     * Event for any progress update.
     */
    public static final int EVENT_APP_INSTALL_UPDATE_STATUS = 11;

    /* Event for reporting paused application. */
    public static final int EVENT_APP_PAUSED = 12;

    /* Event for reporting destroyed application. */
    public static final int EVENT_APP_DESTROYED = 13;

    /* Event for reporting any application whose suite has multiple midlets. */
    public static final int EVENT_APP_MULTIPLE_MIDLETS = 14;

    /* Event for reporting error during application removal. */
    public static final int EVENT_APP_ERROR_REMOVED = 15;

    /* Event for reporting memory status. */
    public static final int EVENT_REPORT_MEM_STATUS = 20;

    /* Event to request for update confirmation */
    public static final int EVENT_REQUEST_UPDATE_CONFIRMATION = 21;

    /*
     * Application run flags.
     * May be combined in order to provide multiple functionality
     */

    public static final int FLAG_RUN_DEBUG =  0x1;

    /**
     * Each run flag is a separate bit, so flags combine with | without clashing. A new flag must
     * take an unused bit, the next free one being 0x40.
     */
    public static final int FLAG_RUN_SUSPENDED =  0x2;

    /**
     * Test a flag with (flags & FLAG_RUN_PROFILE) != 0, which holds whatever other bits are set.
     */
    public static final int FLAG_RUN_PROFILE =  0x4;

    public static final int FLAG_RUN_PROFILE_SYSTEM =  0x8;

    public static final int FLAG_USE_NETWORK_MONITOR =  0x10;

    /**
     * This is the highest bit in use, so every combination of these flags lies in the range 0 to
     * 0x3f.
     */
    public static final int FLAG_USE_MEMORY_MONITOR =  0x20;
}
