/*
 * Draws text from one strip image whose glyph edges come from 257 x-coordinates in the device
 * properties, so glyph i spans columns fontCoords[i] to fontCoords[i + 1]. Width queries subtract
 * neighbouring coordinates, while drawString hands the text to the inner Renderer, which turns the
 * strip into a two-colour raster once and reuses it for every colour; an underline, if set, is
 * filled in afterwards.
 */
package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.net.URL;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Loads and renders text using the bitmapped font defined
 * in the device descriptor.
 *
 */
public class EMBitmapFont implements EMFont {

    private Image fontImage;
    /**
     * Left edges of glyphs 0 to 255 plus the strip's right end at index 256; for example values
     * 300 and 306 at 65 and 66 make 'A' six pixels wide.
     */
    private int[] fontCoords;
    private int fontHeight;
    private int fontAscent;
    private int fontDescent;
    private int fontLeading;
    
    private Renderer renderer = new Renderer();
    
    private int underlineHeight;
    private int underlineOffset;
    private boolean underlineOn = false;
    
    public static final String FONT_IMAGE = "font_image";
    public static final String FONT_ASCII_PREFIX = "ascii_x-";
    public static final String FONT_HEIGHT = "font_height";
    public static final String FONT_ASCENT = "font_ascent";
    public static final String FONT_DESCENT = "font_descent";
    public static final String FONT_LEADING = "font_leading";
    
    /**
     * All 257 coordinate keys and the four metric keys must be present and numeric, or
     * Integer.parseInt throws NumberFormatException; prepareImage only starts loading, and the
     * pixels are read when Renderer first runs.
     */
    public EMBitmapFont(Properties props, JComponent parent) {
    	URL fontImageURL = DevicePropertyManager.getResource(
    			props, props.getProperty(FONT_IMAGE));
        fontImage = parent.getToolkit().getImage(fontImageURL);
        parent.prepareImage(fontImage, null);
        fontCoords = new int[257];
        for (int i = 0; i < fontCoords.length; i++) {
            fontCoords[i] = Integer.parseInt(
                props.getProperty(FONT_ASCII_PREFIX + i));
        }
        
        fontHeight = Integer.parseInt(props.getProperty(FONT_HEIGHT));
        fontAscent = Integer.parseInt(props.getProperty(FONT_ASCENT));
        fontDescent = Integer.parseInt(props.getProperty(FONT_DESCENT));
        fontLeading = Integer.parseInt(props.getProperty(FONT_LEADING));
    }
    
    /**
     * The one-argument overload keeps the previous height and offset, which start at zero, so set
     * them here before turning underline on.
     */
    public void setUnderlineStyle(boolean on, int height, int offset) {
        this.underlineHeight = height;
        this.underlineOffset = offset;
        this.underlineOn = on;
    }
    
    public void setUnderlineStyle(boolean on) {
        this.underlineOn = on;
    }
    
    public int getHeight() {
        return fontHeight;
    }
    
    public int stringWidth(String str) {
        if (str == null) {
            return 0;
        }
        
        char[] c = str.toCharArray();
        return charsWidth(c, 0, c.length);
    }
    
    /**
     * A negative offset is raised to zero and the end is cut at the array length, so out-of-range
     * requests shrink instead of throwing, and a negative length gives 0; every char must be below
     * 256 or fontCoords is indexed past its end.
     */
    public int charsWidth(char[] ch, int offset, int length) {
        if (ch.length == 0) {
            return 0;
        }

        int width = 0;
        int end = Math.min(offset + length, ch.length);
        for (int i = Math.max(offset, 0); i < end; i++) {
            width += (fontCoords[ch[i] + 1] - fontCoords[ch[i]]);
        }

        return width;
    }
    
    public int charWidth(char ch) {
        return fontCoords[ch + 1] - fontCoords[ch];
    }
    
    public int getAscent() {
        return fontAscent;
    }
    
    public int getDescent() {
        return fontDescent;
    }
    
    public int getLeading() {
        return fontLeading;
    }
    
    /**
     * y is the top of the glyph cells, not the baseline: glyphs fill y to y + fontHeight and the
     * underline starts at y + ascent + offset in the current graphics colour; a null string draws
     * nothing and returns an empty rectangle.
     */
    public Rectangle drawString(Graphics g, String str, int x, int y) {
    	int w = stringWidth(str);
        Color c = g.getColor();
        Rectangle rc = new Rectangle();
        renderer.render(g, str, x, y, c, rc);
        if (underlineOn) {
            g.fillRect(x, y + getAscent() + underlineOffset,
                w, underlineHeight);
            rc = rc.union(new Rectangle(x, y + getAscent() + underlineOffset,
                w, underlineHeight));
        }
        return rc;
    }
    
    public Rectangle drawChars(Graphics g, char[] ch, int offset, int length,
        int x, int y) {
        // Unlike charsWidth, an offset or length outside the array throws here, from the String
        // constructor.
        return drawString(g, new String(ch, offset, length), x, y);
    }
    
    private class Renderer {
        private WritableRaster raster;
        private Image lastImage;
        private Color lastColor;
        
        /**
         * RGBA palette: index 0 becomes the text colour at full opacity and index 1 stays fully
         * transparent, so only glyph pixels appear.
         */
        byte[] buffer = new byte[] {
            0, 0, 0, (byte) 255,
            0, 0, 0, 0,
        };
        
        /**
         * The 1-bit image is filled white before the strip is drawn, so strip pixels mapped to
         * black become index 0 (glyph) and all others index 1 (background).
         */
        private void init() {
            byte[] map = new byte[] {
                (byte) 0, (byte) 0, (byte) 0, 
                (byte) 255, (byte) 255, (byte) 255
            };
            IndexColorModel colorModel = new IndexColorModel(
                1, 2, map, 0, false);
            
            BufferedImage image = new BufferedImage(
                fontCoords[256], fontHeight,
                BufferedImage.TYPE_BYTE_INDEXED,
                colorModel);
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, fontCoords[256], fontHeight);
            g.drawImage(fontImage, 0, 0, null);
            g.dispose();
            
            raster = image.getRaster();
        }
        
        /**
         * Synchronized because buffer, lastImage and lastColor are shared by all calls and
         * rewritten on a colour change.
         */
        synchronized void render(Graphics g, String message, 
            int x, int y, Color color, Rectangle bounds) {
            
            if (message == null) {
                return;
            }
            
            if (raster == null) {
                init();
            }
            
            Image colorImage = lastImage;
            // A new image over the same raster is made only when the colour differs from the last
            // call; on the first call lastColor is null, so this branch runs.
            if (!color.equals(lastColor)) {
                buffer[0] = (byte) color.getRed();
                buffer[1] = (byte) color.getGreen();
                buffer[2] = (byte) color.getBlue();
                IndexColorModel colorModel = new IndexColorModel(
                    1, 2, buffer, 0, true);
                
                colorImage = new BufferedImage(
                    colorModel, raster, false, null);

                lastImage = colorImage;
                lastColor = color;
            }
            
            int stringWidth = 0;
            for (int i = 0; i < message.length(); i++) {
                char c = message.charAt(i);
                int charWidth = (fontCoords[c + 1] - fontCoords[c]);
                // Copies the glyph's source columns at equal width to the running pen position; a
                // glyph at 300..306 drawn at x = 10 after 12 pixels lands at 22..28.
                g.drawImage(colorImage, 
                    x + stringWidth, y, 
                    x + stringWidth + charWidth,
                    y + fontHeight,
                    fontCoords[c], 0, 
                    fontCoords[c + 1], fontHeight, 
                    null);
                
                stringWidth += charWidth;
            }
            
            if (bounds != null) {
                bounds.setBounds(x, y, stringWidth, fontHeight);
            }
        }
    };

}
