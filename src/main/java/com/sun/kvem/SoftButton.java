/*
 * Holds the label of one soft button and paints it centred in its rectangle on the screen's
 * border. createSoftButtons builds one button for each index below softbutton.count; then setText
 * and the colour setters set what paint draws.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A soft button's label on the border of the screen, where the device properties
 * softbutton.N.bounds ("x,y,width,height", N from 0 to softbutton.count - 1) put it.
 */
public class SoftButton {
    private final Rectangle bounds;
    private String text = "";
    private Color background = Color.WHITE;
    private Color foreground = Color.BLACK;

    SoftButton(Rectangle bounds) {
        this.bounds = bounds;
    }

    public static SoftButton[] createSoftButtons() {
        // A missing count gives an empty array.
        SoftButton[] buttons = new SoftButton[Device.getIntegerProperty("softbutton.count", 0)];
        for (int i = 0; i < buttons.length; i++) {
            // A button with no bounds property gets an empty rectangle at the origin, which paint
            // fills with nothing; malformed bounds make parseInt or the array index throw.
            String[] b = Device.getProperties().getProperty("softbutton." + i + ".bounds", "0,0,0,0").split(",");
            buttons[i] = new SoftButton(new Rectangle(Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
                    Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim())));
        }
        return buttons;
    }

    /**
     * The label, and a second one shown after it when given.
     */
    public void setText(String label, String label2) {
        // A null label empties the text even when label2 is given; for example "Menu" and "Back"
        // give "Menu Back", and "Menu" with null gives "Menu".
        text = label == null ? "" : label2 == null ? label : label + " " + label2;
    }

    public String getText() {
        return text;
    }

    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void paint(Graphics g) {
        g.setColor(background);
        // The background is filled first, so an empty text still clears the previous label.
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(foreground);
        FontMetrics metrics = g.getFontMetrics();
        // Centres the text in both directions. For example, with bounds (0, 0, 60, 20), a text
        // width of 20, an ascent of 10 and a descent of 2, the text is drawn at x 20 and baseline
        // y 14.
        g.drawString(text, bounds.x + (bounds.width - metrics.stringWidth(text)) / 2,
                bounds.y + (bounds.height + metrics.getAscent() - metrics.getDescent()) / 2);
    }
}
