/*
 * Holds one image on the skin and paints it centred in the component, turned by the device's
 * orientation about the component's centre. rotate() sets the orientation and the component's
 * bounds together.
 */
package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * An image on the skin (the network indicator), turned with the device.
 */
public class ImageComponent extends JComponent {
    private BufferedImage image;
    private Orientation orientation = Orientation.NORMAL;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Sizes the component to the image; with no image set yet, the size stays as it was.
     */
    public void setLocation(java.awt.Point location) {
        super.setLocation(location);
        if (image != null) {
            setSize(image.getWidth(), image.getHeight());
        }
    }

    /**
     * Moves the image to its place on the turned skin.
     */
    public void rotate(Rectangle bounds, Orientation orientation) {
        this.orientation = orientation;
        setBounds(bounds);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (image == null) {
            return;
        }
        // Rotation is applied to a copy of the graphics, so the caller's transform is untouched,
        // and the copy is disposed afterwards. For example, a 40 by 20 component holding a 20 by
        // 40 image at RIGHT turns 90 degrees about (20, 10) and draws the image at (10, -10).
        Graphics2D g2 = (Graphics2D) g.create();
        g2.rotate(Math.toRadians(orientation.toAngle()), getWidth() / 2.0, getHeight() / 2.0);
        g2.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, null);
        g2.dispose();
    }
}
