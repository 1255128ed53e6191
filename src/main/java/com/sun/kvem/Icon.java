package com.sun.kvem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Map;

/**
 * A status icon on the screen's border: its place and the image of each of its states.
 */
public class Icon {
    private final Rectangle bounds;
    private final Map<String, Image> states;
    private Image current;
    private Color background = Color.WHITE;

    Icon(Rectangle bounds, Map<String, Image> states) {
        this.bounds = bounds;
        this.states = states;
    }

    /**
     * Shows the image of the state (none for a state without one) and draws it.
     */
    public void setState(String state, Graphics2D g) {
        current = states.get(state);
        paint(g);
    }

    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void paint(Graphics g) {
        g.setColor(background);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        if (current != null) {
            g.drawImage(current, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
    }
}
