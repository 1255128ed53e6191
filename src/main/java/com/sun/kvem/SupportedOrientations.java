/*
 * Records which orientations a device state allows; the set starts empty, and set adds or removes
 * one orientation at a time.
 */
package com.sun.kvem;

import java.util.EnumSet;

/**
 * The orientations a device state allows.
 */
public class SupportedOrientations {
    private final EnumSet<Orientation> orientations = EnumSet.noneOf(Orientation.class);

    public void set(Orientation orientation, boolean supported) {
        if (supported) {
            orientations.add(orientation);
        } else {
            orientations.remove(orientation);
        }
    }

    public boolean contains(Orientation orientation) {
        return orientations.contains(orientation);
    }

    public boolean hasSupportedOrientation() {
        // Stays false until set has marked at least one orientation as supported.
        return !orientations.isEmpty();
    }
}
