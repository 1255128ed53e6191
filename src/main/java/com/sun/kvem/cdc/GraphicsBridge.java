package com.sun.kvem.cdc;

import com.sun.kvem.DeviceActivation;
import com.sun.kvem.IconManager;
import com.sun.kvem.Orientation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/** GraphicsBridge is used by the Java Platform Exerciser to create and manipulate
 * graphics.
 */
public class GraphicsBridge {

  /// Reference to KVEM app logger.
  public static final Logger LOGGER = Logger.getLogger(GraphicsBridge.class);

  /**
   * Only read by initialize; while it is null, initialize does nothing.
   */
  private static DeviceActivation deviceActivation;

  /// Maps graphics descriptor ids to graphics descriptors.
  static final Map<Integer,GraphicsDescriptor> map =
    new HashMap<Integer,GraphicsDescriptor>();

  /**
   * Milliseconds slept before every frame-buffer draw.
   */
  private static int delay;

  /// The screenComponent field holds the component used as
  /// image observer when drawing.
  static JComponent screenComponent = null;

  /**
   * While it is null, every icon method below returns without doing anything.
   */
  private static IconManager iconManager = null;

  /// The xFormation array holds a transformation matrix for each
  /// of the 8 possible blt image orientations.
  private static AffineTransform[] xformation = new AffineTransform[8];
  static {
    // When doing our XForms we rotate an image around the
    // origin of the Device Graphics Context. This is 0,0
    // in top left corner of the screen and assumes pos.
    // x goes right and pos. y goes down.
    //
    // No xform is an identity xform
    xformation[0] = new AffineTransform();

    // To get the other orientations set up by rotating
    // by pi and then "x flipping" (note order)
    xformation[1] = AffineTransform.getRotateInstance(Math.PI);
    // scale concatenates, so a point is x-flipped first and then rotated by pi. The result is a
    // vertical mirror: (3,2) -> (-3,2) -> (3,-2).
    xformation[1].scale(-1, 1);

    // This is a simple "x flip"
    xformation[2] = AffineTransform.getScaleInstance(-1, 1);

    // This is a simple rotation
    xformation[3] = AffineTransform.getRotateInstance(Math.PI);

    // First rotate counter clockwise pi/2 and then "x flip" (note order)
    xformation[4] = AffineTransform.getRotateInstance(-Math.PI / 2);
    // The flip is applied first, then the rotation by -pi/2, which swaps the axes: (3,2) -> (-3,2)
    // -> (2,3). Indexes 4 to 7 all swap width and height.
    xformation[4].scale(-1, 1);

    // Simple rotation clockwise pi/2
    xformation[5] = AffineTransform.getRotateInstance(Math.PI / 2);

    // Simple rotation counter clockwise pi/2
    xformation[6] = AffineTransform.getRotateInstance(-Math.PI / 2);

    // First rotate clockwise pi/2 and then flip on the y axis (note order)
    xformation[7] = AffineTransform.getRotateInstance(Math.PI / 2);
    // The flip is applied first, then the rotation by pi/2: (3,2) -> (-3,2) -> (-2,-3).
    xformation[7].scale(-1, 1);
  }

  /**Sets a delay before performing draw operation */
  public static void setDelay(int delay) {
    // Must not be negative, because Thread.sleep throws IllegalArgumentException for a negative
    // value and the draw methods do not catch it.
    GraphicsBridge.delay = delay;
  }

  public static void setDeviceActivation(DeviceActivation activation) {
    GraphicsBridge.deviceActivation = activation;
  }

  /** Sets the JComponent instance which is used as reference component in
   * ImageObserver operations.
   * @param screenComponent
   */
  public static void setScreenComponent(JComponent screenComponent) {
    GraphicsBridge.screenComponent = screenComponent;
    GraphicsDescriptor.tracker = new MediaTracker(screenComponent);
  }

  /** Sets reference to the IconManager object.
   * @param iconManager
   */
  public static void setIconManager(IconManager iconManager) {
    GraphicsBridge.iconManager = iconManager;
  }

  /** Adds an element to the map from graphics descriptor integer
   * to graphics descriptor.
   * @param graphics
   */
  public void addGraphicsDescriptor(GraphicsDescriptor graphics) {
    // The id comes from the same GraphicsDescriptor counter that createImageGraphics uses, and it
    // is not returned to the caller.
    map.put(GraphicsDescriptor.nextID(), graphics);
  }

  /** Gets an element from the  map from graphics descriptor integer
   * to graphics descriptor.
   * @param id
   */
  public static GraphicsDescriptor findGraphicsDescriptor(int id) {
    return map.get(id);
  }

  /** Sets initial state of the graphics.
   */
  public static void initialize() {
    // Marks the device active before any drawing starts.
    if (deviceActivation != null) {
      deviceActivation.setActiveWithLock(true);
    }
  }

  /**Draws a line from (x1, y1) to (x2, y2) in the normal line color.
   * @param graphicsID the descriptor for destination graphics
   * @param x1 left point x coordinate
   * @param y1 left point y coordinate
   * @param x2 right point x coordinate
   * @param y2 right point y coordinate
   */
  public static void drawLine(Integer graphicsID,
                              int x1, int y1, int x2, int y2) {
    findGraphicsDescriptor(graphicsID).getGraphics().drawLine(x1, y1, x2, y2);
  }

  /** Cleans a rectangle with a specified color.
   * @param graphicsID descriptor for rect, typically a canvas instance
   * @param x left corner
   * @param y top corner
   * @param width width of rect
   * @param height height of rect
   * @param color the color to fill the rect, argb format
   */
  public static void clearRect(Integer graphicsID,
                               int x, int y, int width, int height,
                               int color) {
    // Graphics2D.clearRect fills with the current background color, so the background must be set
    // before the clear.
    GraphicsDescriptor.setBackground(graphicsID, color);
    findGraphicsDescriptor(graphicsID)
      .getGraphics().clearRect(x, y, width, height);
  }

  /** Draws a rectangle in the normal line color. If fill is true, the inside of
   * the rectangle is filled with the region fill color. If fill
   * is false, the inside is left unchanged.
   * @param id the descriptor for destination graphics
   * @param x left side
   * @param y top side
   * @param width width of rectangle
   * @param height height of rectangle
   * @param fill should the rectangle be filled
   * @param type rect type
   * @param angle the arc angle for drawing rects
   */
  public static void drawRect(Integer id,
                              int x, int y, int width, int height,
                              boolean fill, int type, int angle) {
    findGraphicsDescriptor(id).drawRect(x, y, width, height,
                                        fill, type, angle);
  }

  /** Draws a region of image on the component with a transform.
   * @param id - the descriptor for destination graphics, e.g. a canvas
   * @param imgId - the descriptor for the source image
   * @param x left side of blit rect in source image
   * @param y top side of blit rect in source image
   * @param width width of blit rect in source image
   * @param height height of blit rect in source image
   * @param transform Integer for the transform
   * @param destX left side of rect on the destination
   * @param destY top side of rect on the destination
   * @param anchor anchor points
   */
  public static void drawRegion(Integer id, Integer imgId,
                                int x, int y,
                                int width, int height,
                                int transform, int destX, int destY,
                                int anchor) {
    GraphicsDescriptor base = findGraphicsDescriptor(id);
    Graphics2D g2d = base.getGraphics();
    // imgId must be registered in ImageDescriptor.map, because source is dereferenced below.
    ImageDescriptor source = ImageDescriptor.map.get(imgId);

    // Transform is used to translate the origin of
    // the image to the desired location in the
    // destination graphics
    double tx = destX,  ty = destY;
    // Half extents of the source region. The image is turned about its center, so every
    // orientation lands in a box whose top-left corner is (destX, destY). For example, with width
    // 10, height 4 and transform 5, the translation is (destX+2, destY+5), and the result covers 4
    // by 10 pixels starting at (destX, destY).
    double hw = width / 2.0, hh = height / 2.0;
    // getSubimage shares the source raster and throws RasterFormatException if the region extends
    // past the image.
    BufferedImage src = source.image.getSubimage(x, y, width, height);
    AffineTransform translator;

    // First move the origin to the midpoint of the dest image. If the
    // affine transform entails swapping x and y, then on this first
    // translation, they get swapped instead of on the second or rotate
    // transform
    if (transform < 4) {
      // Orientations 0 to 3 keep the axes, so the box center is offset by half the width in x and
      // half the height in y.
      translator = AffineTransform.getTranslateInstance(tx + hw, ty + hh);
    } else {
      // Orientations 4 to 7 swap the axes, so the destination box is height wide and width tall.
      translator = AffineTransform.getTranslateInstance(tx + hh, ty + hw);
    }

    // Now rotate it before translating the origin again.
    translator.concatenate(xformation[transform]);
    // concatenate post-multiplies, so a source point is moved to the image center first, then
    // reoriented, then moved to the destination center.
    translator.translate(-hw, -hh);

    g2d.drawImage(src, translator, screenComponent);
  }

  /** Copies a rectangle from the destination graphics context into itself.
   * @param id destination graphics context
   * @param x top-left corner's x coordinate
   * @param y top-left corner's y coordinate
   * @param width rectangle width
   * @param height rectangle height
   * @param anchor_x destination top-left's x coordinate
   * @param anchor_y destination top-left's y coordinate
   * @param align not used
   */
  public static void copyArea(Integer id,
                              int x, int y, int width, int height,
                              int anchor_x, int anchor_y,
                              int align) {
    // Graphics.copyArea takes a displacement rather than a destination. For example, x = 10 and
    // anchor_x = 30 give dx = 20.
    findGraphicsDescriptor(id).getGraphics().copyArea(x, y, width, height, anchor_x - x, anchor_y - y);
  }

  /** Draws an array of ARGB data to the display as a block.
   * @param graphicsID descriptor for the Graphics to draw the pixels into
   * @param rgbData the ARGB[] data to be drawn
   * @param offset offset to the first value in rgbData.
   * @param scanlen number of values in rgbData per scan line; often the
   * same as width, but can be different.
   * @param x x location in the Graphics at which to draw the first pixel value (upper-left corner of the block)
   * @param y y location in the Graphics at which to draw the first
   * pixel value (upper-left corner of the block)
   * @param width width of the block of image data
   * @param height height of the block of image data
   * @param processAlpha true if alpha should be applied
   */
  public static void drawRGB(Integer graphicsID,
                             int[] rgbData, int offset,
                             int scanlen, int x, int y,
                             int width, int height, boolean processAlpha) {
    findGraphicsDescriptor(graphicsID)
      .drawRGB(rgbData, offset, scanlen, x, y, width, height, processAlpha);
  }

  /** Draws the contents of a frame buffer onto the primary display.
   * @param fb ByteBuffer to be drawn into display, contained as 32-bit AARRGGBB
   */
  public static synchronized void drawFrameBuffer32(ByteBuffer fb) {
    // Screen 0 is the primary display.
    drawRGB32Data(fb, 0);
  }

  /** Draws the contents of a frame buffer onto the display, after the configured delay.
   * @param fb ByteBuffer to be drawn into display, contained as 32-bit AARRGGBB
   * @param id GraphicsDescriptor, screen id to which the data are to be drawn
   */
  public static synchronized void drawRGB32Data(ByteBuffer fb, int id) {
    try {
      // The sleep runs while the class lock is held, so the other synchronized frame-buffer and
      // rotation calls also wait out the delay. An interrupt cuts the delay short, and the frame
      // is still drawn.
      Thread.sleep(delay);
    } catch (InterruptedException ex) {}
    findGraphicsDescriptor(id).drawRgb32(fb);
  }

  /** Draws the contents of a frame buffer onto the primary display.
   * @param fb ByteBuffer to be drawn into display, contained as 16-bit RGB
   */
  public static synchronized void drawFrameBuffer16(ByteBuffer fb) {
    // Screen 0 is the primary display.
    drawRGB16Data(fb, 0);
  }

  /** Draws the contents of a frame buffer onto the display, after the configured delay.
   * @param fb ByteBuffer to be drawn into display, contained as 16-bit RGB
   * @param id GraphicsDescriptor, screen id to which the data are to be drawn
   */
  public static synchronized void drawRGB16Data(ByteBuffer fb, int id) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ex) {}
    findGraphicsDescriptor(id).drawRgb16(fb);
  }

  /** Instructs the main screen to adjust the orientation of the main GUI screen
   * to the one specified.
   */
  public static synchronized void screenRotated(int id, boolean transpose, boolean mirrorX) {
    // Neither flag gives NORMAL, transpose alone gives LEFT, mirrorX alone gives UPSIDE_DOWN, and
    // both give RIGHT.
    Orientation orientation = Orientation.NORMAL;

    if (mirrorX) {
      if (transpose) {
        orientation = Orientation.RIGHT;
      } else {
        orientation = Orientation.UPSIDE_DOWN;
      }
    } else {
      if (transpose) {
        orientation = Orientation.LEFT;
      }
    }
    findGraphicsDescriptor(id).screenRotated(orientation);
  }

  /** Draws an arc in the normal line color. If fill is true, the arc is
   * filled, otherwise only its outline is drawn.
   * @param graphicsID the descriptor for destination graphics
   * @param x left side of rectangle
   * @param y top side of rectangle
   * @param width width of rectangle
   * @param height height of rectangle
   * @param fill should the arc be filled
   * @param startAngle the start angle of the arc
   * @param arcAngle the angular extent of the arc
   */
  public static void drawArc(Integer graphicsID,
                             int x, int y, int width, int height,
                             boolean fill,
                             int startAngle, int arcAngle) {
    // Draws with whatever color and clip the descriptor's Graphics currently holds.
    Graphics2D g2d = findGraphicsDescriptor(graphicsID).getGraphics();

    // A zero-sized full circle outline is drawn as a single point
    if (!fill &&
        width == 0 && height == 0 &&
        startAngle == 0 && arcAngle == 360) {
      g2d.drawLine(x, y, x, y);
      } else {
        if (fill)
          g2d.fillArc(x, y, width, height, startAngle, arcAngle);
        else
          g2d.drawArc(x, y, width, height, startAngle, arcAngle);
      }
  }

  /** Draws the data provided as a sequence of UTF-16 characters.
   * @param graphicsID the descriptor for destination graphics
   * @param charArray the characters to print
   * @param x x location in the Graphics
   * @param y y location in the Graphics
   */
  public static void drawChars(Integer graphicsID,
                               char[] charArray, int x, int y) {
    // Only the kept characters reach drawString, so "a\tb" is drawn as "ab" with no gap. ISO
    // control covers U+0000 to U+001F and U+007F to U+009F.
    StringBuffer sb = new StringBuffer(charArray.length);
    for (int i = 0; i < charArray.length; i++) {
      // Don't add any ISO control characters that are in the string
      // to the new string.
      if (!Character.isISOControl(charArray[i])) {
        sb.append(charArray[i]);
      }
    }
    findGraphicsDescriptor(graphicsID).getGraphics().drawString(sb.toString(), x, y);
  }

  /** Draws a warning bar with the given message at the bottom of the primary screen.
   * @param message the text to show; if null nothing is drawn
   * @return height of the drawn bar, or 0 if nothing was drawn
   */
  public static int setWarningString(String message) {
    Graphics2D g2d = findGraphicsDescriptor(0).getGraphics();
    // The font, and the colors set below, remain on screen 0's shared Graphics and apply to text
    // drawn there afterwards.
    g2d.setFont(new Font("Dialog", Font.PLAIN, 12));
    FontMetrics fm = g2d.getFontMetrics();
    // Image descriptor 0 supplies the screen size and must exist whenever message is non-null.
    ImageDescriptor id = ImageDescriptor.map.get(0);
    if (message != null) {
      // The text height leaves out leading, and the insets add one pixel above and below. For
      // example, height 16 and leading 1 give a 17-pixel bar whose top is at id.height - 17.
      int height = fm.getHeight() - fm.getLeading();
      Insets insets = new Insets(1,0,1,0);

      g2d.setColor(Color.LIGHT_GRAY);
      g2d.fillRect(0,
                   id.height - height - insets.top - insets.bottom,
                   id.width,
                   height + insets.top + insets.bottom);
      g2d.setColor(Color.BLACK);
      // The text is centered horizontally, with its baseline placed descent + 1 above the bottom
      // so descenders stay inside the bar.
      g2d.drawString(message, (id.width - fm.stringWidth(message)) / 2, id.height - fm.getDescent() - insets.bottom);

      return height + insets.top + insets.bottom;
    }

    return 0;
  }

  /**Copies an image to a graphics
   * @param graphicsID descriptor for the graphics to draw into
   * @param imageID the descriptor for the image object
   * @param x left side of dest rectangle
   * @param y top side of dest rectangle
   * @param anchorPoint anchor point
   */
  public static void drawImage(Integer graphicsID,
                               Integer imageID, int x, int y, int anchorPoint) {
    findGraphicsDescriptor(graphicsID).drawImage(imageID, x, y, anchorPoint);
  }

  /**Copies a region to an image, scaling the image as necessary
   * @param graphicsID graphics to draw into
   * @param x1 left side of dest rectangle
   * @param y1 top side of dest rectangle
   * @param width1 width of dest rectangle
   * @param height1 height of dest rectangle
   * @param source descriptor of source image
   * @param x2 left side of source rectangle
   * @param y2 top side of source rectangle
   * @param width2 width of source rectangle
   * @param height2 height of source rectangle
   * @param anchorPoint anchor point
   */
  public static void drawImageScaled(Integer graphicsID,
                                     int x1, int y1,
                                     int width1, int height1,
                                     Integer source,
                                     int x2, int y2,
                                     int width2, int height2,
                                     int anchorPoint)
  {
    findGraphicsDescriptor(graphicsID)
      .drawImageScaled(x1, y1, width1, height1, source,
                       x2, y2, width2, height2, anchorPoint);
  }

  /** Gets RGB pixels from an image
   * @param image descriptor for the image object
   * @param scansize number of RGB pixels per scanline of array
   * @param x left side of source rectangle
   * @param y top side of source rectangle
   * @param width width of source rectangle
   * @param height height of source rectangle
   * @return array of RGB pixels. Pixels are AARRGGBB
   */
  public static int[] getRGB(Integer image, int scansize,
                             int x, int y, int width, int height) {
    ImageDescriptor id = ImageDescriptor.map.get(image);
    // With a null array, BufferedImage.getRGB allocates offset + height * scansize ints. For
    // example, height 3 and scansize 12 give 36. scansize should be at least width.
    return id.image.getRGB(x, y, width, height, null, 0, scansize);
  }

  /** Gets display parameters for the primary display.
   * @return parameters of the primary screen
   */
  public static int[] getDisplayParams() {
    return getScreenParams(0);
  }

  /** Gets display parameters for a specified display.
   * @return info about the given screen, all zeros if it is unknown
   */
  public static int[] getScreenParams(int screenID) {
    GraphicsDescriptor graphics = findGraphicsDescriptor(screenID);

    if (graphics == null) {
      // An unknown screen yields seven zeros instead of null, so callers can always index the
      // result.
      return new int[] { 0, 0, 0, 0, 0, 0, 0 };
    } else {
      return graphics.getScreenParams();
    }
  }


  /** Creates an empty off-screen image (Image instance).
   * @param width image width
   * @param height image height
   */
  public static Integer createImage(int width, int height, Integer raBits) {
    return createImageForDisplay(0, width, height, raBits);
  }

  /** Creates an empty off-screen image (Image instance) for a specified display.
   * @param screenID id of the associated screen
   * @param width image width
   * @param height image height
   */
  public static Integer createImageForDisplay(int screenID, int width, int height, Integer raBits) {
    // screenID must be registered, because the descriptor is dereferenced without a check.
    return findGraphicsDescriptor(screenID).createImage(width, height, raBits);
  }

  /**
   * Creates an image off a byte array of image data
   * on the primary screen (screen 0).
   *
   * @param data the byte array to parse
   * @return result of createImageFromDataForDisplay(byte[], int)
   */
  public static int[] createImageFromData(byte[] data) {
    return createImageFromDataForDisplay(data, 0);
  }

  /**
   * Creates an image off a byte array of image data.
   *
   * @param data the byte array to parse
   * @param screenID id of the display this image is associated with
   * @return description of the created image
   */
  public static int[] createImageFromDataForDisplay(byte[] data, int screenID) {
    return findGraphicsDescriptor(screenID).createImageFromDataForDisplay(data);
  }

  /**
   * Creates an image off an RGB[] array.
   *
   * @param rgbData ARGB[] containing image data in default Java RGB format
   * @param width width of image in pixels
   * @param height height of image in pixels
   * @param processAlpha - value of Image processAlpha creation parameter
   * @return imageID of created image; <code>0</code> represents failure.
   */
  public static int createImageFromRGB(
                                       int[] rgbData,
                                       int width,
                                       int height,
                                       boolean processAlpha) {

    try {
      BufferedImage img;

      // processAlpha decides whether the alpha channel is stored or dropped.
      if (processAlpha) {
        // Keep the alpha channel
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      } else {
        // TYPE_INT_RGB drops the alpha byte, so every pixel becomes opaque.
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      }

      // rgbData is read row by row with a scan width equal to width, so it needs at least width *
      // height values. For example, a 4 by 3 image needs 12.
      img.setRGB(0, 0, width, height, rgbData, 0, width);

      ImageDescriptor newImage = new ImageDescriptor(img);
      Integer myID = ImageDescriptor.nextID();
      ImageDescriptor.map.put(myID, newImage);
      return myID.intValue();
    } catch (VirtualMachineError vme) {
      return 0;
    } catch (RuntimeException re) {
      // A non-positive size (IllegalArgumentException) or too little data
      // (ArrayIndexOutOfBoundsException) also yields 0.
      return 0;
    }

  }

  /** Refreshes the contents of the specified area of the primary display
   * main screen.
   * @param x left side
   * @param y top side
   * @param width width
   * @param height height
   */
  public static void refresh(int x, int y, int width, int height) {
    refreshDisplay(0, x, y, width, height);
  }

  /** Refreshes the contents of the specified area of the specified display
   * main screen.
   * @param screenID id of the associated screen
   * @param x left side
   * @param y top side
   * @param width width
   * @param height height
   */
  public static void refreshDisplay(int screenID, int x, int y, int width, int height) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("refresh() called for id=" + screenID + " x=" + x + " y=" + y + " w=" + width + "h=" + height);
    }
    findGraphicsDescriptor(screenID).refresh(x, y, width, height);
  }

  /** Creates a Graphics instance for an image.
   * @param image the descriptor for the image
   * @return the descriptor for the graphics
   */
  public static int createImageGraphics(Integer image) {
    // image must be registered in ImageDescriptor.map.
    ImageDescriptor descriptor = ImageDescriptor.map.get(image);
    GraphicsDescriptor desc = new GraphicsDescriptor(descriptor);
    // The id comes from the same counter that addGraphicsDescriptor uses.
    int temp = GraphicsDescriptor.nextID();
    map.put(temp, desc);
    return temp;
  }

  /** Changes the mouse cursor.
   * @param cursorID Id of pre-defined cursor
   */
  public static void setMouseCursor(int cursorID) {
    try {
      // screenComponent must be set first. getPredefinedCursor rejects ids outside the predefined
      // range with IllegalArgumentException.
      screenComponent.setCursor(Cursor.getPredefinedCursor(cursorID));
    } catch (IllegalArgumentException iae) {
      /// Value of cursorID was not a supported pre-defined cursor type.
      screenComponent.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }
  }

  /** Requests the display resolution of the primary display.
   * @return resolution of the primary display
   * @deprecated use getDisplayResolution(int)
   */
  @Deprecated
  public static int getScreenResolution() {
    return getDisplayResolution(0);
  }

  /** Requests the display resolution of the specified display.
   * @return resolution of the given display
   */
  public static int getDisplayResolution(int screenID) {
    // The looked-up descriptor is not used; the resolution is the same for all displays.
    findGraphicsDescriptor(screenID);
    return GraphicsDescriptor.getDisplayResolution();
  }

  /** Lets the infrastructure make a beep */
  public static void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Sets the "domain" icon state. If the isTrusted argument
   * is set to <code>true</code>, the "trusted" state is shown,
   * otherwise the icon is switched off.
   *
   * @param isTrusted if <code>true</code> the image drawn
   *                  is trusted, otherwise the icon is off
   */
  public static void drawTrustedIcon(boolean isTrusted) {
    if (iconManager != null) {
      iconManager.setIconState(
                               "domain",
                               isTrusted ? "trusted" :
                                           "off");
    }
  }

  /**
   * Draw or removes the "shutter feedback" icon.
   *
   * @param isOn if <code>true</code> the image drawn
   *                  is "feedback on", otherwise the image is
   *                  "shutter enabled"
   */
  public static void drawShutterFeedbackIcon(boolean isOn) {
    if (iconManager != null) {
      iconManager.setIconState(
                               "shutter",
                               isOn ? "on" :
                                      "enable");
    }
  }

  /**
   * Draw or removes the "shutter enabled" icon.
   *
   * @param isEnabled  if <code>true</code> the image drawn
   *                  is "shutter enabled", otherwise the icon removed
   */
  public static void drawShutterEnabledIcon(boolean isEnabled) {
    if (iconManager != null) {
      iconManager.setIconState(
                               "shutter",
                               isEnabled ? "enable" :
                                           "off");
    }
  }

  /**
   * Draw or removes or updates the appropriate "flash indicator" icon. If the mode
   * argument is set to MIDP_FLASH_MODE_OFF, the flash icon is switched off.
   * Other known modes update the flash indicator icon with one that is
   * appropriate to the requested flash mode; unknown modes are ignored.
   *
   * @param flashMode the mode the flash is set to, one of:
   *
   * <pre>
   *      MIDP_FLASH_MODE_OFF
   *      MIDP_FLASH_MODE_ON
   *      MIDP_FLASH_MODE_AUTO
   *      MIDP_FLASH_MODE_AUTO_REDEYE
   *      MIDP_FLASH_MODE_FORCE
   *      MIDP_FLASH_MODE_FORCE_REDEYE
   *      MIDP_FLASH_MODE_REDUCED
   * </pre>
   */
  public static void drawFlashIcon(int flashMode) {
    if (iconManager != null) {
      // Modes outside 0..6 match no case and leave the flash icon unchanged.
      switch (flashMode) {
        case 0: // MIDP_FLASH_MODE_OFF
          iconManager.setIconState("flash", "off");
          break;

        case 1: // MIDP_FLASH_MODE_ON
          iconManager.setIconState("flash", "on");
          break;

        case 2: // MIDP_FLASH_MODE_AUTO
          iconManager.setIconState("flash", "auto");
          break;

        case 3: // MIDP_FLASH_MODE_AUTO_REDEYE
          iconManager.setIconState("flash", "autoRed");
          break;

        case 4: // MIDP_FLASH_MODE_FORCE
          iconManager.setIconState("flash", "force");
          break;
        case 5: // MIDP_FLASH_MODE_FORCE_REDEYE
          iconManager.setIconState("flash", "forceRed");
          break;
        case 6: // MIDP_FLASH_MODE_REDUCED
          iconManager.setIconState("flash", "reduced");
          break;
      }
    }
  }


}
