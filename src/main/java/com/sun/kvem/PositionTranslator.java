package com.sun.kvem;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Maps positions on the device in its normal orientation to the rotated device.
 */
public interface PositionTranslator {
    Point translatePoint(Point point);

    Rectangle translateRect(Rectangle rectangle);
}
