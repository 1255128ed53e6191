/*
 * Keeps a table of named status icons, changes one icon's state on request and repaints all icons
 * with the configured background. create and setScreen must run before setIconState or paint,
 * since both read the table and the screen.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class IconManagerImpl implements IconManager, ScreenBorderPainter {
	private static final Logger LOGGER = Logger.getLogger(IconManagerImpl.class);
    private IconTable icons;
    private Color iconBackground;
    private ScreenSpi screen;

    public void setIconBackground(Color iconBackground) {
		this.iconBackground = iconBackground;
	}

	public void setScreen(ScreenSpi screen) {
		this.screen = screen;
	}

	public void create() {
        icons = IconTable.create();
        LOGGER.debug("Created icons");
    }

    public void setIconState(String iconName, String state) {
        Icon icon = icons.getIcon(iconName);
        if (icon == null) {
            System.err.println("Warning: no icon named '" + iconName + "'");
            return;
        }
        // The icon draws itself on the face graphics, then only its bounds are pushed to the
        // display; an unknown name just prints a warning.
        icon.setState(state, screen.getFaceGraphics());
        Rectangle bounds = icon.getBounds();
        screen.updateComponent(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void paint(Graphics graphics) {
    	for (Enumeration en = icons.icons(); en.hasMoreElements();) {
            Icon icon = (Icon)en.nextElement();
            icon.setBackground(iconBackground);
            icon.paint(graphics);
        }
    }
}
