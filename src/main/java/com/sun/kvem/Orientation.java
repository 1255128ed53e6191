package com.sun.kvem;

/**
 * The orientation of the device, a quarter turn clockwise from one to the next.
 */
public enum Orientation {
    NORMAL, RIGHT, UPSIDE_DOWN, LEFT;

    public Orientation rotateClockwise() {
        return values()[(ordinal() + 1) % 4];
    }

    public Orientation rotateCounterclockwise() {
        return values()[(ordinal() + 3) % 4];
    }

    /**
     * @return the clockwise angle in degrees: 0, 90, 180 or 270
     */
    public int toAngle() {
        return ordinal() * 90;
    }

    /**
     * @return the code of the orientation in the rotate event sent to the VM: 0 to 3
     */
    public int toMidpOrientation() {
        return ordinal();
    }
}
