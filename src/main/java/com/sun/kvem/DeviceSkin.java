package com.sun.kvem;

import java.awt.image.BufferedImage;

/**
 * The images of a device state: as it is, with a button pressed, and with a button highlighted.
 */
public interface DeviceSkin {
    BufferedImage getDefaultSkin();

    BufferedImage getPressedImage();

    BufferedImage getHighlightedImage();
}
