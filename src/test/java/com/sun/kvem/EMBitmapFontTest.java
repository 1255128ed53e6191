/*
 * Builds a bitmap font from properties whose per-character entries give each glyph's x position in
 * the font strip, so a glyph's width is the gap to the next glyph's position. It checks the widths
 * of a character, a string, a null string and char ranges whose bounds fall outside the text.
 */
package com.sun.kvem;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The widths of a device's bitmap font, from the glyph positions of its font strip.
 */
public class EMBitmapFontTest {
    @Test
    public void widthsComeFromTheGlyphPositionsWithTheRangeClippedToTheText() {
        Properties props = new Properties();
        props.setProperty(EMBitmapFont.FONT_IMAGE, "log4j.properties");
        int x = 0;
        // Positions are given for 0 through 256, 257 entries, so character 255 also has a
        // following position to measure against. Every glyph is 5 wide except W, which is 9.
        for (int i = 0; i <= 256; i++) {
            props.setProperty(EMBitmapFont.FONT_ASCII_PREFIX + i, String.valueOf(x));
            x += i == 'W' ? 9 : 5;
        }
        props.setProperty(EMBitmapFont.FONT_HEIGHT, "12");
        props.setProperty(EMBitmapFont.FONT_ASCENT, "10");
        props.setProperty(EMBitmapFont.FONT_DESCENT, "2");
        props.setProperty(EMBitmapFont.FONT_LEADING, "1");
        EMBitmapFont font = new EMBitmapFont(props, new JPanel());

        assertEquals(9, font.charWidth('W'));
        // W, A and i give 9 + 5 + 5 = 19.
        assertEquals(19, font.stringWidth("WAi"));
        assertEquals(0, font.stringWidth(null));
        char[] text = "aWb".toCharArray();
        // Offset -1 with length 3 is clipped to the start of the text, covering aW: 5 + 9 = 14.
        // Offset 1 with length 10 is clipped to the end, covering Wb: 9 + 5 = 14.
        assertEquals(14, font.charsWidth(text, -1, 3));
        assertEquals(14, font.charsWidth(text, 1, 10));
    }
}
