package com.sun.kvem;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A screen of the device as the VM bridges and the screen's parts see it: the face image the
 * VM draws into, where the display lies in it, and the repaint of a changed area.
 */
public interface ScreenSpi {
    BufferedImage getFaceImage();

    Rectangle getFaceBoundsInImage();

    Rectangle getDisplayBoundsInFace();

    Graphics2D getFaceGraphics();

    /**
     * Repaints the area of the face on the device component.
     */
    void updateComponent(int x, int y, int width, int height);

    boolean isColor();

    int getColorCount();

    int getScale();
}
