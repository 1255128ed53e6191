/*
 * Emulates a device screen by keeping a face image (the display area plus a border with soft
 * buttons), drawing into it through observed graphics, and mapping its pixels onto a Swing
 * component at an integer scale. create() must run after the size setters: it derives face,
 * display and scaled bounds, builds its own face image or takes one from the screen graphics, and
 * attaches observers that delay and forward each drawing to the update policy. It then paints the
 * border and requests a full face update. reposition() later swaps in rotated "current" bounds, a
 * scratch image and translators, and paint() rotates the face into that image before painting the
 * screen component and extension hooks. Point mapping and repaint requests go through the rotator
 * so drawing coordinates and on-screen coordinates agree under any orientation.
 */
package com.sun.kvem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class ScreenImpl
        extends ScreenImplBase
        implements ScreenExtensionManager, SoftButtonSupport, ScreenImplMBean {

    /**
     * Passed to every soft button as its foreground each time the border is drawn.
     */
    private Color foreground = Color.black;
    /**
     * Fills the whole face near the end of create(), before the border is drawn over it.
     */
    private Color background = Color.white;

    private static final Logger LOGGER = Logger.getLogger(ScreenImpl.class);

    /**
     * Child of faceGraphics clipped to the display area in face-pixel units; getDisplayGraphics
     * hands out copies of it.
     */
    private Graphics2D graphics;
    /**
     * Lazily made copy of the host component's graphics; reposition disposes it so the next
     * getComponentGraphics call makes a fresh one.
     */
    private Graphics componentGraphics;
    private ObservableGraphics faceGraphics;
    /**
     * Graphics on visibleFaceImage with dithering and antialiasing off; the border is drawn with
     * it rather than faceGraphics, and updateFace is called explicitly afterwards.
     */
    private Graphics2D directFaceGraphics;
    /**
     * Unrotated face rectangle in unscaled component units; when screenGraphics is set, create()
     * makes its size the screen dimension times pixelSize.
     */
    Rectangle faceBounds;
    /**
     * displayBoundsInFace shifted by the face origin, so it is in the same coordinates as
     * faceBounds.
     */
    private Rectangle displayBounds;
    private Rectangle scaledFaceBounds;
    /**
     * Display rectangle relative to the face origin, in the units of faceBounds; dividing by
     * pixelSize gives face pixels.
     */
    Rectangle displayBoundsInFace;
    /**
     * Units each emulated pixel covers in width and height; create() defaults it to 1x1, and it is
     * a divisor in many places, so neither side may be zero.
     */
    Dimension pixelSize;
    /**
     * Face size in emulated pixels, e.g. a 240x320 face with a 2x2 pixelSize gives 120x160.
     */
    Dimension facePixelSize;
    BufferedImage visibleFaceImage;
    /**
     * Scratch image sized to the rotated face; reposition allocates it and rotateFace fills it on
     * each paint.
     */
    BufferedImage rotatedImage;

    private SoftButton[] softButtons;
    /**
     * Integer zoom from unscaled units to component pixels.
     */
    int scale = 1;
    /**
     * Milliseconds slept after each observed drawing operation.
     */
    private int latency = 0;

    private Color borderColor;
    private JComponent videoComponent;
    private Orientation rotation = Orientation.NORMAL;
    /**
     * Each "current" field equals its unrotated counterpart until reposition replaces it with a
     * translated value.
     */
    private Rectangle currentFaceBounds;
    private Rectangle currentScaledFaceBounds;
    private Dimension currentFacePixelSize;
    private Rectangle currentDisplayBounds;
    private Rectangle currentDisplayBoundsInFace;
    /**
     * Maps unrotated display coordinates to rotated ones; built from the display width and height.
     */
    PositionTranslator rotator;
    /**
     * Inverse of rotator, used by getNearestLocationInScreen; after create() it is the very same
     * object, since the orientation is NORMAL.
     */
    PositionTranslator reverseRotator;
    private Dimension currentPixelSize;
    /**
     * Null while the orientation is NORMAL, so rotateFace does nothing then.
     */
    private AffineTransformOp rotationOp;
    /**
     * Optional shared drawing source; when set before create(), it supplies the face image and the
     * face size.
     */
    private ScreenGraphics screenGraphics;
    /**
     * Face origin used only when screenGraphics is set; create() defaults it to (0,0).
     */
    private java.awt.Point position;


    /**
     * Slows drawing by sleeping on the drawing thread after each observed operation; create()
     * registers it only when latency is positive.
     */
    ObservableGraphics.Observer latencyObserver =
            new ObservableGraphics.Observer() {
                public void update(final ObservableGraphics g,
                                   final int x, final int y,
                                   final int w, final int h) {

                            // Rechecked on each call because setLatency can change the value after
                            // registration; zero turns the observer into a no-op.
                            if (latency != 0) {
                                try {
                                    Thread.sleep(latency);
                                } catch (InterruptedException ex) {
                                    
                                }
                            }

                }
            };

    /**
     * Host component whose location and repaint are used for mapping and refreshing.
     */
    private JComponent component;
    /**
     * Child painted by paint() and resized to the scaled face bounds by create() and reposition.
     */
    private JComponent screenComponent;
    /**
     * Each extension's postPaintHook runs in list order after the screen component paints.
     */
    private List<ScreenExtension> extensionList =
            new ArrayList<ScreenExtension>();

    /**
     * Run after the built-in border, in full-screen mode as well.
     */
    private List<ScreenBorderPainter> screenBorderPainters =
            new ArrayList<ScreenBorderPainter>();

    /**
     * Device property keys read by getResolution.
     */
    public final static String DPI_X = "screen.dpi.x";
    public final static String DPI_Y = "screen.dpi.y";

    protected int colorCount;
    protected float gamma = 1.0f;
    private boolean isColor = true;

    /**
     * Takes effect only if called before create().
     */
    public void setScreenGraphics(final ScreenGraphics screenGraphics) {
        this.screenGraphics = screenGraphics;
    }

    public void setComponent(final JComponent c) {
        component = c;
    }

    public void setScreenComponent(final JComponent c) {
        screenComponent = c;
    }

    public void setScale(final int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setBorderColor(final Color color) {
        borderColor = color;
    }

    public void setColor(final boolean color) {
        isColor = color;
    }

    public void setGamma(final float g) {
        gamma = g;
    }

    public void setLatency(final int latency) {
        this.latency = latency;
    }

    public void setAlphaCompose(final boolean alphaCompose) {
        this.alphaCompose = alphaCompose;
    }

    /**
     * Sets both the base and current bounds; create() replaces them when screenGraphics is set.
     */
    public void setFaceBounds(final Rectangle faceBounds) {
        LOGGER.debug("Face bounds are " + faceBounds);
        this.faceBounds = faceBounds;
        currentFaceBounds = faceBounds;

    }

    public void setPosition(final java.awt.Point position) {
        this.position = position;
    }


    /**
     * If this is never called, create() makes the display cover the whole face.
     */
    public void setDisplayBoundsInFace(
            final Rectangle displayBoundsInFace) {
        LOGGER.debug("Display bounds (in face) are " + displayBoundsInFace);
        this.displayBoundsInFace = displayBoundsInFace;
        currentDisplayBoundsInFace = displayBoundsInFace;
    }

    public void setPixelSize(final Dimension pixelSize) {
        this.pixelSize = pixelSize;
        currentPixelSize = pixelSize;
    }

    public void setIsColor(final boolean isColor) {
        this.isColor = isColor;
    }

    public void setColorCount(final int colorCount) {
        this.colorCount = colorCount;
    }

    public Dimension getPixelSize() {
        return pixelSize;
    }

    public Dimension getFacePixelSize() {
        return facePixelSize;
    }

    /**
     * Builds the transform that maps the unrotated face image into rotatedImage. A rotation by
     * theta then a translation keep the result in positive coordinates: for RIGHT with a 120x160
     * face, (x, y) becomes (160 - y, x), so (0,0) lands at (160,0) and (120,160) lands at (0,120),
     * filling a 160x120 image.
     */
    private AffineTransformOp getRotationOp(final Orientation o) {
        if (o == Orientation.NORMAL) {
            return null;
        }

        final int fw = facePixelSize.width;
        final int fh = facePixelSize.height;
        double theta = 0;
        int dx = 0;
        int dy = 0;
        switch (o) {
            case RIGHT:
                theta = Math.PI / 2;
                dx = fh;
                break;
            case LEFT:
                theta = -Math.PI / 2;
                dy = fw;
                break;
            case UPSIDE_DOWN:
                theta = Math.PI;
                dx = fw;
                dy = fh;
                break;
            default:
                break;
        }

        // Any other orientation leaves theta at zero and, like NORMAL, gets no op.
        if (theta == 0) {
            return null;
        }

        final AffineTransform at = new AffineTransform();
        at.translate(dx, dy);
        at.rotate(theta);
        return new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
    }


    /**
     * Must follow create(), which sets the base bounds and the face image. The translator maps
     * unrotated component rectangles to their rotated places; this rebuilds the rotators, the
     * current bounds and the scratch image for the new orientation.
     */
    public void reposition(final PositionTranslator translator,
                           final Orientation rotation) {
        this.rotation = rotation;

        final RotateTranslator rotator2
                = new RotateTranslator(this.rotation,
                displayBounds.width,
                displayBounds.height);

        rotator = rotator2;
        reverseRotator = rotator2.getReverseTranslator();

        currentFaceBounds = translator.translateRect(faceBounds);
        currentScaledFaceBounds
                = translator.translateRect(scaledFaceBounds);

        screenComponent.setBounds(currentScaledFaceBounds);

        // Quarter turns swap width and height; NORMAL and UPSIDE_DOWN keep them.
        if ((rotation == Orientation.NORMAL)
                || (rotation == Orientation.UPSIDE_DOWN)) {
            currentFacePixelSize = facePixelSize;
            currentPixelSize = pixelSize;
        } else {
            currentFacePixelSize = new Dimension(facePixelSize.height,
                    facePixelSize.width);
            currentPixelSize = new Dimension(pixelSize.height,
                    pixelSize.width);
        }

        // The display rectangle is made absolute before translation, because the translator works
        // on component coordinates.
        currentDisplayBoundsInFace =
                translator.translateRect(
                        new Rectangle(displayBoundsInFace.x + faceBounds.x,
                                displayBoundsInFace.y + faceBounds.y,
                                displayBoundsInFace.width,
                                displayBoundsInFace.height));

        // The result is then made face-relative again, against the translated face origin.
        currentDisplayBoundsInFace.x -= currentFaceBounds.x;
        currentDisplayBoundsInFace.y -= currentFaceBounds.y;

        // Takes the face image's type so the rotation op can filter between the two images.
        rotatedImage
                = new BufferedImage(currentFacePixelSize.width,
                currentFacePixelSize.height,
                visibleFaceImage.getType());

        currentDisplayBounds = translator.translateRect(displayBounds);

        // Disposed because it was made for the old bounds; getComponentGraphics will fetch a new
        // one.
        if (componentGraphics != null) {
            componentGraphics.dispose();
        }
        componentGraphics = null;

        rotationOp = getRotationOp(rotation);
    }

    /**
     * Forwards the new orientation to the registered rotation listeners.
     */
    public void notifyScreenImageRotated(
            final Orientation orientation) {
        notifyRotationListeners(orientation);
    }


    public Orientation getRotation() {
        return rotation;
    }

    public Rectangle getCurrentFaceBounds() {
        return currentFaceBounds;
    }

    public Dimension getCurrentFacePixelSize() {
        return currentFacePixelSize;
    }

    /**
     * Null when the orientation is NORMAL.
     */
    public AffineTransformOp getImageRotator() {
        return rotationOp;
    }


    /**
     * Realize the Screen. The Screen Image will not be displayed or
     * manipulated until after the call to create().
     * <p/>
     * If a valid Screen Image is registered before this point,
     * the ScreenImpl will draw into that image. Otherwise, a Screen Image
     * will be created.
     */
    @Override
    public void create() {
        super.create();

        // Default of one unit per pixel keeps the later divisions defined.
        if (pixelSize == null) {
            pixelSize = new Dimension(1, 1);
            currentPixelSize = pixelSize;
        }

        // With shared screen graphics, the face size comes from its dimension, e.g. 176x208 pixels
        // with a 2x2 pixelSize gives a 352x416 face at the given position.
        if (screenGraphics != null) {
            screenGraphics.addScreen(this);

            final Dimension size = screenGraphics.getDimension();

            if (position == null) {
                position = new java.awt.Point(0, 0);
            }

            faceBounds = new Rectangle(position.x, position.y,
                    size.width * pixelSize.width,
                    size.height * pixelSize.height);
            currentFaceBounds = faceBounds;
        }

        // The display defaults to the whole face.
        if (displayBoundsInFace == null) {
            displayBoundsInFace = new Rectangle(0, 0, faceBounds.width,
                    faceBounds.height);
        }

        updateDisplay();

        // Integer division: a face 241 units wide with a pixel width of 2 gives 120 face pixels.
        facePixelSize = new Dimension(faceBounds.width / pixelSize.width,
                faceBounds.height / pixelSize.height);
        currentFacePixelSize = facePixelSize;

        displayBounds = new Rectangle(
                displayBoundsInFace.x + faceBounds.x,
                displayBoundsInFace.y + faceBounds.y,
                displayBoundsInFace.width,
                displayBoundsInFace.height);

        currentDisplayBounds = displayBounds;

        scaledFaceBounds = new Rectangle(faceBounds.x * scale,
                faceBounds.y * scale,
                faceBounds.width * scale,
                faceBounds.height * scale);

        currentScaledFaceBounds = scaledFaceBounds;
        LOGGER.debug("{" + screenComponent + "}");
        LOGGER.debug(scaledFaceBounds);
        screenComponent.setBounds(scaledFaceBounds);

        // Without screenGraphics, a transparent-capable image of the face size is created here.
        if (screenGraphics == null) {
            visibleFaceImage =
                    new BufferedImage(facePixelSize.width,
                            facePixelSize.height,
                            BufferedImage.TYPE_INT_ARGB);
            LOGGER.trace("Created visible face image");
        } else {
            // With screenGraphics, its image and dimension replace the computed face pixel size.
            visibleFaceImage = screenGraphics.getFaceImage();
            facePixelSize = screenGraphics.getDimension();
            currentFacePixelSize = facePixelSize;
        }

        // Hints are switched off so that each emulated pixel is drawn exactly, without smoothing.
        directFaceGraphics = (Graphics2D) visibleFaceImage.getGraphics();
        directFaceGraphics.setRenderingHint(
                RenderingHints.KEY_DITHERING,
                RenderingHints.VALUE_DITHER_DISABLE);
        directFaceGraphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        directFaceGraphics.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        directFaceGraphics.setRenderingHint(
                RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_SPEED);
        // Src composite overwrites pixels instead of blending by alpha.
        if (!alphaCompose) {
            directFaceGraphics.setComposite(AlphaComposite.Src);
        }
        LOGGER.trace("Created direct face graphics");

        faceGraphics = new ObservableGraphics(directFaceGraphics);

        // Observers go on the shared graphics when one is used, otherwise on this face's graphics;
        // the update policy is cast, so it must implement ObservableGraphics.Observer.
        if (screenGraphics != null) {
            if (latency > 0) {
                screenGraphics.getGraphics().addObserver(latencyObserver);
            }
            screenGraphics.getGraphics().addObserver(
                    (ObservableGraphics.Observer) getScreenUpdatePolicy());
        } else {
            if (latency > 0) {
                faceGraphics.addObserver(latencyObserver);
            }
            faceGraphics.addObserver(
                    (ObservableGraphics.Observer) getScreenUpdatePolicy());
        }

        // Display area converted to face pixels, e.g. (20,40,200,300) with a 2x2 pixelSize gives
        // (10,20,100,150).
        graphics
                = (Graphics2D) faceGraphics.create(
                displayBoundsInFace.x / pixelSize.width,
                displayBoundsInFace.y / pixelSize.height,
                displayBoundsInFace.width / pixelSize.width,
                displayBoundsInFace.height / pixelSize.height);
        LOGGER.trace("Created graphics");

        // The soft buttons must exist before drawFaceBorder paints them.
        softButtons = SoftButton.createSoftButtons();
        LOGGER.trace("Created soft buttons");
        faceGraphics.setColor(background);
        faceGraphics.fillRect(0, 0,
                faceBounds.width,
                faceBounds.height);

        // Starts upright; reposition replaces both rotators later.
        rotator = new RotateTranslator(Orientation.NORMAL,
                displayBounds.width,
                displayBounds.height);

        reverseRotator = rotator;
        rotationOp = null;

        // The border is drawn with direct graphics, so a full face update is requested afterwards.
        drawFaceBorder();
        updateFace();
    }


    /**
     * Detaches from the shared graphics that create() registered with.
     */
    public void destroy() {
        if (screenGraphics != null) {
            screenGraphics.removeScreen(this);
        }
    }


    /**
     * Fills the face outside the display with borderColor. The top strip is drawn in every mode;
     * the bottom, left and right strips, the separator line and the soft buttons are drawn only
     * outside full-screen mode.
     */
    private void drawFaceBorder() {
        final Graphics g = directFaceGraphics;
        g.setColor(borderColor);

        /* top */
        if (displayBoundsInFace.y > 0) {
            g.fillRect(0, 0, faceBounds.width, displayBoundsInFace.y);
        }

        if (!isFullScreenMode()) {
            /* bottom */
            if ((displayBoundsInFace.y + displayBoundsInFace.height) <
                    faceBounds.height) {
                g.fillRect(0,
                        displayBoundsInFace.y + displayBoundsInFace.height,
                        faceBounds.width,
                        faceBounds.height -
                                (displayBoundsInFace.y +
                                        displayBoundsInFace.height));
            }

            /* left */
            if (displayBoundsInFace.x > 0) {
                g.fillRect(0,
                        displayBoundsInFace.y,
                        displayBoundsInFace.x,
                        displayBoundsInFace.height);
            }

            /* right */
            if ((displayBoundsInFace.x + displayBoundsInFace.width) <
                    faceBounds.width) {
                g.fillRect(displayBoundsInFace.x + displayBoundsInFace.width,
                        displayBoundsInFace.y,
                        faceBounds.width -
                                (displayBoundsInFace.x +
                                        displayBoundsInFace.width),
                        displayBoundsInFace.height);
            }

            /* Border */
            if (faceBounds.height - displayBoundsInFace.y -
                    displayBoundsInFace.height > 3) {
                g.setColor(new Color(0x6A6A6A));
                g.drawLine(0,
                        displayBoundsInFace.y + displayBoundsInFace.height,
                        faceBounds.width,
                        displayBoundsInFace.y + displayBoundsInFace.height);
                g.setColor(new Color(0xFFFFFF));
                g.drawLine(1,
                        displayBoundsInFace.y +
                                displayBoundsInFace.height + 1,
                        faceBounds.width - 1,
                        displayBoundsInFace.y +
                                displayBoundsInFace.height + 1);
            }


            // Each button may change the clip while painting, so it is restored after every one.
            final Shape clip = g.getClip();
            final Color foreground = this.foreground;
            for (int i = 0; i < softButtons.length; ++i) {
                softButtons[i].setBackground(borderColor);
                softButtons[i].setForeground(foreground);
                softButtons[i].paint(g);
                g.setClip(clip);
            }
        }

        for (ScreenBorderPainter screenBorderPainter : screenBorderPainters) {
            screenBorderPainter.paint(g);
        }
    }


    /**
     * Display Graphics are not scaled.
     */
    public Graphics2D getDisplayGraphics() {
        // A new child each call, so a caller's clip or colour changes stay local to it.
        return (Graphics2D) graphics.create();
    }

    public Graphics2D getFaceGraphics() {
        return (Graphics2D) faceGraphics.create();
    }

    /**
     * Returns null while the component has no graphics (for example when it is not displayable);
     * otherwise it caches a copy and disposes the original.
     */
    public Graphics2D getComponentGraphics() {
        if (componentGraphics == null) {
            final Graphics g = component.getGraphics();
            if (g != null) {
                componentGraphics = g.create();
                g.dispose();
            }
        }
        return (Graphics2D) componentGraphics;
    }

    public void setVideoComponent(final JComponent c) {
        videoComponent = c;
    }

    public BufferedImage getFaceImage() {
        return visibleFaceImage;
    }

    public Rectangle getFaceBoundsInImage() {
        // Copies, so callers cannot alter the internal rectangles.
        return new Rectangle(faceBounds);
    }

    public Rectangle getFaceBoundsInComponent() {
        return new Rectangle(scaledFaceBounds);
    }

    public Dimension getFaceSize() {
        return new Dimension(facePixelSize);
    }

    public Rectangle getDisplayBoundsInFace() {
        return new Rectangle(displayBoundsInFace);
    }

    public void setSoftButtonLabel(final int id, final String label) {
        setSoftButtonLabel(id, label, null);
    }


    /**
     * The id indexes softButtons directly, so an id outside the array throws. The new text is
     * painted on the component graphics, then the button's rectangle is queued for repaint.
     */
    public void setSoftButtonLabel(final int id, final String label,
                                   final String label2) {
        softButtons[id].setText(label, label2);

        final Graphics2D g = getComponentGraphics();
        softButtons[id].paint(g);

        final Rectangle r = softButtons[id].getBounds();
        updateComponent(r.x, r.y, r.width, r.height);
    }

    public String getSoftButtonLabel(final int id) {
        return softButtons[id].getText();
    }


    public int getSoftButtonCount() {
        // Read from the device properties, not from the length of the softButtons array.
        return Device.getIntegerProperty("softbutton.count", 0);
    }


    public Dimension getDisplaySize() {
        // Unrotated size in emulated pixels, e.g. 200x300 units with a 2x2 pixelSize gives
        // 100x150.
        return new Dimension(displayBounds.width / pixelSize.width,
                displayBounds.height / pixelSize.height);
    }


    /**
     * Blocks, polling every 200 ms while holding the component's lock, until the component is
     * showing, because getLocationOnScreen fails otherwise. Example: component at (100,50),
     * current face origin (10,20), rotated point (3,4), pixel size 2x2 and scale 2 give (100 + (10
     * + 6) * 2, 50 + (20 + 8) * 2) = (132,106).
     */
    public Point translatePoint(final int x, final int y) {
        final Component component = this.component;
        synchronized (component) {
            while (!component.isShowing()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    
                }
            }
        }

        final Point componentLoc =
                component.getLocationOnScreen();

        final Point p = rotator.translatePoint(new Point(x, y));
        return new Point(componentLoc.x +
                (currentFaceBounds.x +
                        p.x * currentPixelSize.width) * scale,
                componentLoc.y +
                        (currentFaceBounds.y +
                                p.y * currentPixelSize.height) * scale);
    }


    public Point translatePoint(final Point p) {
        return translatePoint(p.x, p.y);
    }


    public boolean isColor() {
        return isColor;
    }


    public int getColorCount() {
        return colorCount;
    }


    /**
     * Shifts a display-relative pixel rectangle into face pixels before passing it to the update
     * policy.
     */
    public void updateDisplay(final int x, final int y, final int w,
                              final int h) {
        getScreenUpdatePolicy().updateFace(x + displayBoundsInFace.x /
                pixelSize.width,
                y + displayBoundsInFace.y /
                        pixelSize.height,
                w, h);
    }


    public void updateDisplay() {
        getScreenUpdatePolicy().updateFace(
                displayBoundsInFace.x / pixelSize.width,
                displayBoundsInFace.y / pixelSize.height,
                displayBoundsInFace.width / pixelSize.width,
                displayBoundsInFace.height / pixelSize.height);
    }


    /**
     * Only y is shifted, by the display's top offset in pixels; x is passed unchanged.
     */
    public void updateFace(final int x, final int y, final int w, final int h) {
        getScreenUpdatePolicy().updateFace(x, y +
                displayBoundsInFace.y / pixelSize.height,
                w, h);
    }


    public void updateFace() {
        getScreenUpdatePolicy().updateFace(0, 0, facePixelSize.width,
                facePixelSize.height);
    }


    /**
     * Converts unscaled component coordinates to face pixels, clamps each axis to 0..max
     * inclusive, then undoes the rotation. Example: scaled face x 20 at scale 2 gives origin 10; x
     * = 31 with a pixel width of 2 gives dx = 10. Negative offsets clamp to 0.
     */
    public Point getNearestLocationInScreen(final int x, final int y) {
        int dx = (x - (currentScaledFaceBounds.x / scale)) /
                currentPixelSize.width;
        int dy = (y - (currentScaledFaceBounds.y / scale)) /
                currentPixelSize.height;

        if (dx < 0) {
            dx = 0;
        }

        if (dy < 0) {
            dy = 0;
        }

        int maxWidth = currentScaledFaceBounds.width / scale /
                currentPixelSize.width;

        if (dx > maxWidth) {
            dx = maxWidth;
        }

        int maxHeight = currentScaledFaceBounds.height / scale /
                currentPixelSize.height;

        if (dy > maxHeight) {
            dy = maxHeight;
        }

        return reverseRotator.translatePoint(new Point(dx, dy));
    }


    /**
     * Rotates a face-pixel rectangle, ignores it when it lies wholly off the face, and repaints
     * its scaled area. Example: with a NORMAL orientation, rectangle (5,6,10,4), face origin
     * (10,20) and scale 2 give repaint(30,52,20,8).
     */
    public void updateComponent(final int x, final int y,
                                final int width,
                                final int height) {
        if (!visible) {
            return;
        }
        final Rectangle r =
                rotator.translateRect(new Rectangle(x, y,
                        width, height));
        final int x2 = r.x;
        final int y2 = r.y;
        final int w2 = r.width;
        final int h2 = r.height;

        if ((w2 < 0) || (h2 < 0) ||
                ((x2 + w2) < 0) || ((y2 + h2) < 0)
                || (x2 >= currentFacePixelSize.width) ||
                (y2 >= currentFacePixelSize.height)) {
            return;
        }

        component.repaint((currentFaceBounds.x + x2) *
                scale,
                (currentFaceBounds.y + y2) *
                        scale,
                w2 * scale,
                h2 * scale);
    }

    public BufferedImage getRotatedFaceImage() {
        // In the NORMAL orientation the face image itself is returned, since rotatedImage is only
        // kept up to date through rotationOp.
        if (rotation == Orientation.NORMAL) {
            return getFaceImage();
        }

        return rotatedImage;
    }


    private void rotateFace() {
        if (rotationOp == null) {
            return;
        }

        // Rewrites the whole rotated image from the face image on every call.
        rotationOp.filter(getFaceImage(), rotatedImage);
    }

    /**
     * Paints in order: the video component if visible, then the rotation, the screen component and
     * the extension hooks; rotating first means rotatedImage is up to date when the screen
     * component paints.
     */
    protected void paint(final Graphics g) {
        if (!visible) {
            return;
        }

        if (videoComponent != null) {
            if (videoComponent.isVisible()) {
                videoComponent.paint(g);
            }
        }

        rotateFace();

        screenComponent.paint(g);

        for (ScreenExtension screenExtension : extensionList) {
            screenExtension.postPaintHook(g, currentScaledFaceBounds);
        }

    }

    /**
     * Takes effect at the next border draw, where buttons get this colour; this call itself only
     * requests a face update.
     */
    public void setFaceForegroundColor(final Color fg) {
        foreground = fg;
        updateFace();
    }

    /**
     * Only later fills use the new colour; this call itself only requests a face update.
     */
    public void setFaceBackgroundColor(final Color bg) {
        background = bg;
        updateFace();
    }

    /**
     * The Y DPI defaults to the X value, and a missing X takes the Y value. Examples: X 0 and Y
     * 160 give 160; X 150 alone gives 150; X 150 and Y 170 give 160. When both are zero, the
     * toolkit DPI is scaled by the display width ratio, which is 1 for the widths create() sets.
     */
    public int getResolution() {
        int dpiX = Device.getIntegerProperty(DPI_X, 0);
        int dpiY = Device.getIntegerProperty(DPI_Y, dpiX);

        if (dpiX == 0) {
            dpiX = dpiY;
        }

        if (dpiX == 0) {
            dpiX = Toolkit.getDefaultToolkit().getScreenResolution();

            return (displayBounds.width * dpiX) / displayBoundsInFace.width;
        }

        return (dpiX + dpiY) / 2;
    }

    public void addScreenExtension(final ScreenExtension screenExtension) {
        extensionList.add(screenExtension);
    }

    public void removeScreenExtension(final ScreenExtension screenExtension) {
        extensionList.remove(screenExtension);
    }

    public void addScreenBorderPainter(
            final ScreenBorderPainter screenBorderPainter) {
        screenBorderPainters.add(screenBorderPainter);
    }

    public void removeScreenBorderPainter(
            final ScreenBorderPainter screenBorderPainter) {
        screenBorderPainters.remove(screenBorderPainter);
    }

    /**
     * Coordinates are in unscaled units and are scaled before the test against the rotated, scaled
     * face.
     */
    public boolean isIn(final int x, final int y) {
        return currentScaledFaceBounds.contains(x * scale, y * scale);
    }

    //ScreenImplMBean

    public boolean isTouch() {
        // Delegates to the shared screen graphics, which must have been set.
        return screenGraphics.isTouch();
    }

    public boolean isEventOnMouseMove() {
        return screenGraphics.isEventOnMouseMove();
    }
}
