/*
 * Declares what a screen buffer offers: its size, color filter, face image, drawing graphics,
 * region updates, and handling of rotation and full-screen changes.
 */
package com.sun.kvem;

import com.sun.jme.emulator.generic.colorfiltering.Filter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/*
    Represents the minimal screen buffer.
*/

public interface ScreenImage {
  Dimension getDimension();

  Filter getFilter();

  BufferedImage getFaceImage();

  /**
   * The region is given by an x, y position plus a width and height.
   */
  void update( int x, int y, int width, int height );

  ObservableGraphics getGraphics();

  void notifyScreenRotated( Orientation newOrientation );

  void setFullScreenMode( boolean b );

  void updateFace();

  boolean isTouch();

  boolean isEventOnMouseMove();

  boolean isColor();
}
