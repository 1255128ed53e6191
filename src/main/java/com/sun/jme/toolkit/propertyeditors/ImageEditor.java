/*
 * Looks up the trimmed text as a resource name in the given class loader and reads that URL with
 * ImageIO. Subclasses reuse resource to build other image types from the same lookup.
 */
package com.sun.jme.toolkit.propertyeditors;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Text to Image: the name of an image resource, found through the container class loader.
 */
public class ImageEditor extends PropertyEditorSupport {
    protected final ClassLoader classLoader;

    public ImageEditor(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void setAsText(String text) {
        try {
            setValue(ImageIO.read(resource(text)));
        } catch (IOException e) {
            // setAsText cannot throw a checked exception, so a read failure is rethrown as
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("Cannot read image " + text, e);
        }
    }

    URL resource(String text) {
        // Only the lookup uses the trimmed name; the error message shows the text as it was given.
        URL url = classLoader.getResource(text.trim());
        if (url == null) {
            throw new IllegalArgumentException("Cannot find resource " + text);
        }
        return url;
    }
}
