package com.sun.jme.toolkit.propertyeditors;

/**
 * Text to BufferedImage: the name of an image resource, found through the container class loader.
 */
public class BufferedImageEditor extends ImageEditor {
    public BufferedImageEditor(ClassLoader classLoader) {
        super(classLoader);
    }
}
