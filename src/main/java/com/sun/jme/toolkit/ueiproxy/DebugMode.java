package com.sun.jme.toolkit.ueiproxy;

/**
 * constructRunFlags maps NO_DEBUG to 0, DEBUG_NO_SUSPEND to 1 and DEBUG_SUSPEND to 3.
 */
public enum DebugMode {
    
    /** Debugging not enabled. */
    NO_DEBUG,
    
    /** Debugging enabled, but no interrupt at app launch. */
    DEBUG_NO_SUSPEND,
    
    /** Debugging enabled and interrupt at app launch. */
    DEBUG_SUSPEND,
    
}
