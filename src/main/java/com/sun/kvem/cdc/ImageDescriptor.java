/*
 * Holds an image plus the rectangle (x, y, width, height) inside it that a descriptor stands for.
 * A static map from integer IDs to descriptors lets GraphicsDescriptor look images up by number.
 * Screen descriptors cover either the whole face image or the display bounds inside it, while
 * descriptors built from a BufferedImage cover the whole image. IDs come from a counter starting
 * at 0, and dispose removes them from the map.
 */
package com.sun.kvem.cdc;

import com.sun.kvem.ScreenImage;
import com.sun.kvem.ScreenSpi;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class ImageDescriptor implements ImageDescriptorMBean {

    int x;
    int y;
    int width;
    int height;
    BufferedImage image;

    static final Map<Integer, ImageDescriptor> map =
            new HashMap<Integer, ImageDescriptor>();
    static int nextID = 0;

    protected ScreenImage screen;

    public ImageDescriptor() {
    }

    public void setScreen(ScreenImage screen) {
        this.screen = screen;
    }

    /**
     * Needs setScreen to have been called first; registers this descriptor under a fresh ID
     * without returning that ID.
     */
    public void create() {
        this.image = screen.getFaceImage();
        final Rectangle r = new Rectangle(0, 0,
                screen.getDimension().width, screen.getDimension().height);
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
        map.put(nextID(), this);
    }

    ImageDescriptor(BufferedImage image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }
    
    ImageDescriptor(BufferedImage image, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.image = image;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the rectangle's pixels as ARGB ints with a row stride of width, filled into the
     * supplied array from index 0.
     */
    public int[] getData() {
        int[] image_alpha_array = new int[width * height * 4];
        return this.image.getRGB(this.x, this.y, this.width, this.height, image_alpha_array, 0, this.width);
    }

    public static void dispose(int imageID) {
        map.remove(imageID);
    }

    static int nextID() {
        return nextID++;
    }

    static ImageDescriptor create(ScreenSpi screen) {
        Rectangle r = screen.getDisplayBoundsInFace();
        ImageDescriptor descriptor = new ImageDescriptor(
                screen.getFaceImage(), r.x, r.y, r.width, r.height);
        map.put(nextID(), descriptor);
        return descriptor;
    }
}
