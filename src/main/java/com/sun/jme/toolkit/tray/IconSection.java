package com.sun.jme.toolkit.tray;

/**
 * The sections of the tray menu, in menu order; END is last.
 */
public enum IconSection {
    GENERAL, END
}
