/*
 * Converts points and rectangles into the frame rotated by the stored orientation, using the
 * stored width and height. translateRect maps two corners through translatePoint, and
 * getReverseTranslator builds the translator that undoes this one.
 */
package com.sun.kvem;

import java.awt.Point;
import java.awt.Rectangle;

public class RotateTranslator implements PositionTranslator {

    Orientation rotation;
    int width, height;

    public RotateTranslator(Orientation rotation, int width, int height) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    /**
     * LEFT and RIGHT undo each other only when width and height are swapped, because the turned
     * frame is as wide as the source is tall. NORMAL and UPSIDE_DOWN undo themselves, so they keep
     * all three values.
     */
    public PositionTranslator getReverseTranslator() {
        Orientation rev;
        int w;
        int h;
        rev = rotation;
        w = width;
        h = height;
        switch (rotation) {
            case LEFT:
                rev = Orientation.RIGHT;
                w = height; 
                h = width;
                break;
            case RIGHT:
                rev = Orientation.LEFT; 
                w = height;
                h = width;
                break;
        }
        return new RotateTranslator(rev, w, h);
    }
    
    public Point translatePoint(Point p) {
        Point pr = new Point();
        switch (rotation) {
            case LEFT:
                pr.x = p.y;
                pr.y = width - p.x; // this is right-most x in automatic rotation
                break;
            case RIGHT:
                pr.x = height - p.y; // this is right-most y in automatic rotation
                pr.y = p.x;
                break;
            case NORMAL:
                pr.x = p.x;
                pr.y = p.y;
                break;
                // Support UpsideDown for completeness 
            case UPSIDE_DOWN:
                pr.x = width - p.x; // this is right-most x in automatic rotation
                pr.y = height - p.y; // this is right-most y in automatic rotation
                break;
        }
        return pr;
    }

    /**
     * Rotation can change which corner is smallest, so the box is rebuilt from minimums and
     * absolute differences. With LEFT and width 100, (10,20,30,40) maps its corners to (20,90) and
     * (60,60), giving (20,60,40,30).
     */
    public Rectangle translateRect(Rectangle r) {
        Point p1 = translatePoint(new Point(r.x, r.y));
        Point p2 = translatePoint(new Point(r.x + r.width, r.y + r.height));
        return new Rectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }
}
