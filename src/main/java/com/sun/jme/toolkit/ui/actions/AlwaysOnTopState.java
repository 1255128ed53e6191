package com.sun.jme.toolkit.ui.actions;

/**
 * Whether the device window stays on top of the other windows.
 */
public class AlwaysOnTopState {
    public boolean alwaysOnTop;
}
