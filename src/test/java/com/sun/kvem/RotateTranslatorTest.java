/*
 * Checks RotateTranslator's point and rectangle mapping on a 100 by 200 screen for each
 * orientation, and that its reverse translator undoes the mapping. It also checks that
 * Orientation's clockwise and counterclockwise steps and its angles repeat after four quarter
 * turns.
 */
package com.sun.kvem;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

/**
 * The screen's coordinate translation for the device's orientations.
 */
public class RotateTranslatorTest {
    @Test
    public void eachOrientationMapsPointsAndItsReverseMapsThemBack() {
        // LEFT maps (x, y) to (y, 100 - x), giving (20, 90). RIGHT maps it to (200 - y, x), giving
        // (180, 10). UPSIDE_DOWN maps it to (100 - x, 200 - y), giving (90, 180).
        assertEquals(new Point(20, 90), new RotateTranslator(Orientation.LEFT, 100, 200).translatePoint(new Point(10, 20)));
        assertEquals(new Point(180, 10), new RotateTranslator(Orientation.RIGHT, 100, 200).translatePoint(new Point(10, 20)));
        assertEquals(new Point(90, 180), new RotateTranslator(Orientation.UPSIDE_DOWN, 100, 200).translatePoint(new Point(10, 20)));
        for (Orientation orientation : Orientation.values()) {
            RotateTranslator translator = new RotateTranslator(orientation, 100, 200);
            Point point = new Point(10, 20);
            assertEquals(orientation.name(), point,
                    translator.getReverseTranslator().translatePoint(translator.translatePoint(point)));
        }
    }

    @Test
    public void rectanglesKeepTheirCornersInOrder() {
        // Under LEFT the corners (10, 20) and (40, 60) become (20, 90) and (60, 60). Taking the
        // smaller coordinates gives the origin (20, 60), and width and height swap to 40 and 30.
        assertEquals(new Rectangle(20, 60, 40, 30),
                new RotateTranslator(Orientation.LEFT, 100, 200).translateRect(new Rectangle(10, 20, 30, 40)));
    }

    @Test
    public void rotatingFourTimesComesBack() {
        for (Orientation orientation : Orientation.values()) {
            assertEquals(orientation, orientation.rotateClockwise().rotateClockwise().rotateClockwise().rotateClockwise());
            assertEquals(orientation, orientation.rotateClockwise().rotateCounterclockwise());
            // Adding 90 modulo 360 makes the step from 270 come back to 0.
            assertEquals((orientation.toAngle() + 90) % 360, orientation.rotateClockwise().toAngle());
        }
    }
}
