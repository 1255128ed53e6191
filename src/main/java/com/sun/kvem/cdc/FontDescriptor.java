package com.sun.kvem.cdc;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/** FontDescriptor is used by the Java Platform Exerciser to create and manipulate fonts. */
public class FontDescriptor {
  /**
   * Maps the ids handed out by create to their fonts. Ids start at 1 and the counter only grows,
   * so no font is ever stored under id 0.
   */
  private static final Map<Integer,Font> map = new HashMap<Integer,Font>();

  /* Creates a font from the description
   * @param name Name of the font.
   * @param size Requested size of font
   * @param style Font style (bold, italic, etc.), ie. 0 for a plain font.
   * @return descriptor for the new font
   */
  public static synchronized int create(String name, int size, int style) {
    // Font takes the style before the size, the reverse of this method's parameter order.
    Font font = new Font(name, style, size);
    int newID = nextID();
    map.put(newID, font);
    return newID;
  }

  private static int nextID = 0;

  public static synchronized Font getFont(Integer id) {
    return map.get(id);
  }

  /**Cleans up data associated with the font with the given id
   * @param id
   */
  public static synchronized void dispose(int id) {
    map.remove(id);
  }

  /**Retrieves data associated with font option
   * @param id Descriptor for the font
   * @return font data
   * Note: the integer array returned by this method
   * contains the following elements:
   * - ascent of the font
   * - descent of the font
   * - leading of the font
   * - total height of the font
   * - maximum ascent
   * - maximum descent
   * - maximum advance
   */
  public static int[] getFontData(Integer id) {
    FontMetrics fm = getFontMetrics(id);
    int[] returnValue = {fm.getAscent(), fm.getDescent(),
                         fm.getLeading(), fm.getHeight(),
                         fm.getMaxAscent(), fm.getMaxDescent(),
                         fm.getMaxAdvance()
                        };

    return returnValue;
  }

  /**
   * Metrics are measured through the Graphics of graphics descriptor 0, so that descriptor must be
   * registered before any font data or width is requested.
   */
  private static FontMetrics getFontMetrics(Integer id) {
    Graphics2D g = GraphicsBridge.map.get(0).getGraphics();
    return g.getFontMetrics(getFont(id));
  }

  public static int getCharsWidth(Integer font,
                                  char[] data) {
    FontMetrics fm = getFontMetrics(font);
    return fm.charsWidth(data, 0, data.length);
  }

  public static int[] getCharWidths(Integer font,
                                    char[] data) {
    FontMetrics fm = getFontMetrics(font);
    int[] lengths = new int[data.length];
    for(int i = 0; i < data.length; i++) {
      lengths[i] = fm.charWidth(data[i]);
    }

    return lengths;
  }

  /**
   * Pre-increment makes the first id 1. The only caller, create, holds the class lock.
   */
  private static int nextID() {
    return ++nextID;
  }

}
