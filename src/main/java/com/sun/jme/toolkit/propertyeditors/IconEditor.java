package com.sun.jme.toolkit.propertyeditors;

import javax.swing.ImageIcon;

/**
 * Text to Icon: the name of an image resource, found through the container class loader.
 */
public class IconEditor extends ImageEditor {
    public IconEditor(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void setAsText(String text) {
        setValue(new ImageIcon(resource(text)));
    }
}
