package com.sun.jme.toolkit.tray;

import javax.swing.JMenuItem;

/**
 * All items that appear as part of the TrayIcon must
 * implement this interface.  In addition to specifing the underlying
 * menu item, it also specifies where the concrete item is to be
 * placed in the tray menu.
 *
 */

public interface IconItem {
    /**
     * Return the actual MenuItem.
     */
    public JMenuItem getMenuItem();
    /**
     * Indicate whether or not this menu item should be on the TrayIcon
     */
    public boolean isVisible();
    /**
     * Return which section of the menu this item should be rendered.
     */
    public IconSection getSection();
    /**
     * Return an int indicating where this item should be placed on
     * the menu. Useful for ordering intra-group items. The return
     * value is intended for relative ordering, and should not be
     * considered to have any meaning as an absolute position in
     * the list.
     */
    public int getPosition();
    /**
     * Is this a menu item that appears by default or was it created by
     * a Plugin?
     */
    public boolean isDefault();
}
