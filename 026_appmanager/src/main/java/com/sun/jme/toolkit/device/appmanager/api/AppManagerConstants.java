package com.sun.jme.toolkit.device.appmanager.api;

/** A list of application state and event constants.
 */
public final class AppManagerConstants {

    /**
     * Not instantiable; holds constants only. Event values pack a state into the low byte: STARTED
     * is 2 | 1<<8 = 0x102, STOPPED is 0x201, REMOVED is 0x100 and INSTALLED is 0x01. Masking with
     * STATE_MASK yields the matching STATE_APP_* value. Changing STATE_SHIFT changes every event
     * value.
     */
    private AppManagerConstants() {
    }
    
    /** Application is currently not known to the system.
     */
    public static final int STATE_APP_UNINSTALLED = 0;

    /** Application is installed on the system.
     */
    public static final int STATE_APP_INSTALLED = 1;

    /** Application is running.
     */
    public static final int STATE_APP_RUNNING = 2;

    /** State bitmask. The state proper can be derived by masking with this mask;
     * the application ID by shifting right by {@link #STATE_SHIFT}.
     */
    public static final int STATE_MASK = 0x000000FF;

    /** Application ID shift. Application ID can be derived from the state by shifting
     * right by this value (i.e. for application ID 7 the
     * state value is <code>0x00000700</code>).
     */
    public static final int STATE_SHIFT = 8;

    /** Event constants.
     */
    
    /** A new MIDlet suite has been installed.
     */
    public static final int EVENT_APP_INSTALLED = 0x01;

    /** A MIDlet suite is about to start.
     */
    public static final int EVENT_APP_STARTED   = STATE_APP_RUNNING  | (1 << STATE_SHIFT);

    /** A running MIDlet suite is stopped.
     */
    public static final int EVENT_APP_STOPPED   = STATE_APP_INSTALLED| (2 << STATE_SHIFT);

    /** A MIDlet suite has been removed.
     */
    public static final int EVENT_APP_REMOVED   = STATE_APP_UNINSTALLED     | (1 << STATE_SHIFT);
    
    /** Run in debug mode.
     */
    public static final int FLAG_RUN_DEBUG      = 0x0001;
    
    /** Do not start running application immediately.
     */
    public static final int FLAG_RUN_SUSPENDED  = 0x0002;

}
