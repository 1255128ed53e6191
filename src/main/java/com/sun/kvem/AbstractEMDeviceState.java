/*
 * Represents one visual state of an emulated device as a Swing component. It keeps a default, a
 * pressed and a highlighted skin image, rotates each to the chosen orientation, and paints the
 * current one enlarged by the first screen's scale, with the screens drawn on top. Callers
 * configure skins, screens, orientations and the input state count through setters, then call
 * create() and start(); start() needs a non-null default skin and builds the rotated copies.
 * setRotation later regenerates those copies and moves the network indicator, the controls and the
 * screens through one shared PositionTranslator. Subclasses supply addControl and
 * repositionControls.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public abstract class AbstractEMDeviceState extends JComponent implements DeviceStateSpi {

    private final static Logger LOGGER = Logger.getLogger(AbstractEMDeviceState.class);

    public void setNetworkIndicator(final ImageComponent networkIndicator) {
        this.networkIndicator = networkIndicator;
    }

    /**
     * Set the event manager that will be used to register all the skin interactions, like button clicking,
     * screen tapping, etc.
     *
     * @param eventManager the event manager passed to the touch screen controls
     */
    public void setEventManager(final EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setDevice(final JComponent device) {
        this.device = device;
    }

    public BufferedImage getDefaultSkin() {
        return defaultSkinRotated;
    }

    public BufferedImage getPressedImage() {
        return pressedSkinRotated;
    }

    public BufferedImage getHighlightedImage() {
        return highlightedSkinRotated;
    }

    public void setDefaultSkin(final BufferedImage defaultImage) {
        defaultSkin = defaultImage;
    }

    public void setPressedSkin(final BufferedImage pressedSkin) {
        this.pressedSkin = pressedSkin;
    }

    public void setHighlightedSkin(final BufferedImage highlightedSkin) {
        this.highlightedSkin = highlightedSkin;
    }

    public void addScreen(final Screen screen) {
        screens.add(screen);
    }

    public void setSupportsOrientation0(final boolean supports) {
        supportedOrientations.set(Orientation.NORMAL, supports);
    }

    public void setSupportsOrientation90(final boolean supports) {
        supportedOrientations.set(Orientation.RIGHT, supports);
    }

    public void setSupportsOrientation180(final boolean supports) {
        supportedOrientations.set(Orientation.UPSIDE_DOWN, supports);
    }

    public void setSupportsOrientation270(final boolean supports) {
        supportedOrientations.set(Orientation.LEFT, supports);
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sizes the input state array from the count set beforehand, so setInputStateCount must be
     * called before this; it then fails if none of the four orientations was enabled.
     */
    public void create() throws IllegalStateException {
        inputStates = new boolean[this.inputStateCount];

        if (!supportedOrientations.hasSupportedOrientation()) {
            throw new IllegalStateException("Device state " + getName() + " does not support any orientation.");
        }
    }

    /**
     * The network indicator's bounds are saved before the first rotation, because every later
     * rotation translates these saved bounds rather than the current ones.
     */
    public void start() {
        //create all controls
        if (networkIndicator != null) {
            originalNetworkIndicatorBounds = networkIndicator.getBounds();
        }

        // Missing pressed or highlighted skins fall back to the default skin before the first
        // rotation, so every rotation has an image to filter.
        if (highlightedSkin == null) {
            highlightedSkin = defaultSkin;
        }

        if (pressedSkin == null) {
            pressedSkin = defaultSkin;
        }

        // Fills the three rotated skin fields with the source images themselves, since NORMAL
        // needs no transform.
        setRotation(Orientation.NORMAL);
        currentSkin = defaultSkinRotated;

        // The first screen's scale becomes the scale for the whole skin; with no screens it stays
        // 1. The rotation above already sized the component with the old scale, which is why
        // initBounds runs again at the end.
        if (screens.size() > 0) {
            this.scale = screens.get(0).getScale();
        }

        for (Screen screen : screens) {
            // Only touch screens get a ScreenDevice control, and it receives the current event
            // manager, so setEventManager must come before start.
            if (screen.isTouch()) {
                ScreenDevice screenDevice = new ScreenDevice();
                screenDevice.setScreen(screen);
                screenDevice.setEventManager(eventManager);
                screenDevice.setEventOnMouseMove(screen.isEventOnMouseMove());
                addControl(screenDevice);
            }
        }

        initBounds();
    }

    private void initBounds() {
        final Dimension dimension = getPreferredSize();
        setBounds(0, 0, dimension.width, dimension.height);
    }

    public SupportedOrientations getSupportedOrientations() {
        return supportedOrientations;
    }

    public String getName() {
        return name;
    }

    /**
     * The destination rectangle is in component pixels and the source rectangle is the same area
     * divided by scale, in skin pixels; with scale 2 and a clip of x 10, width 20, skin columns 5
     * to 15 are stretched over component columns 10 to 30. An empty clip draws nothing.
     */
    private void drawSkin(final Graphics g, final Image img, final int srcX, final int srcY, final int width, final int height) {

        if (width < 1 || height < 1) {
            return;
        }

        g.drawImage(img, srcX, srcY, srcX + width, srcY + height, srcX / scale, srcY / scale, (srcX + width) / scale, (srcY + height) / scale, null);
    }

    protected void paintComponent(Graphics graphics) {
        Rectangle rect = graphics.getClipBounds();
        LOGGER.debug("Clipping area : " + rect);

        // The skin is painted first so that the screens drawn afterwards appear on top of it.
        drawSkin(graphics, currentSkin, rect.x, rect.y, rect.width, rect.height);

        for (Screen screen : screens) {
            screen.paint(graphics);
        }
    }

    public void addRotationListener(final VMRotationListener rotationListener) {
        for (Screen screen : screens) {
            screen.addRotationListener(rotationListener);
        }
    }

    public Orientation getOrientation() {
        return rotation;
    }

    /**
     * The first screen added is the primary one; with no screens this throws.
     */
    public Object getPrimaryScreen() {
        return screens.get(0);
    }

    public void setRotation(final Orientation rotation) {
        this.rotation = rotation;
        AffineTransform transform;
        AffineTransformOp op;
        // Both the rotation and the target images use the default skin's unrotated size, so the
        // pressed and highlighted copies get the same dimensions.
        final int width = defaultSkin.getWidth();
        final int height = defaultSkin.getHeight();
        final PositionTranslator transformer = new RotateTranslator(rotation, width, height);

        double angle = 0.0;
        int translateX = 0;
        int translateY = 0;
        // Each translation moves the rotated image back into positive coordinates. For RIGHT, a
        // 200 by 400 skin maps (x, y) to (400 - y, x), giving a 400 by 200 image. For LEFT, (x, y)
        // maps to (y, 200 - x).
        switch (rotation) {
            case NORMAL:
                defaultSkinRotated = defaultSkin;
                highlightedSkinRotated = highlightedSkin;
                pressedSkinRotated = pressedSkin;
                break;
            case RIGHT:
                angle = Math.PI / 2;
                translateY = 0;
                translateX = height;
                break;
            case LEFT:
                angle = -Math.PI / 2;
                translateX = 0;
                translateY = width;
                break;
            case UPSIDE_DOWN:
                angle = Math.PI;
                translateX = width;
                translateY = height;
                break;
        }
        if (angle != 0.0) { //rotation needed
            transform = new AffineTransform();

            transform.translate(translateX, translateY);
            transform.rotate(angle);
            op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);

            // Quarter turns swap width and height in the target images; a half turn keeps them.
            if (rotation == Orientation.LEFT || rotation == Orientation.RIGHT) {
                defaultSkinRotated = new BufferedImage(height, width, defaultSkin.getType());
                highlightedSkinRotated = new BufferedImage(height, width, highlightedSkin.getType());
                pressedSkinRotated = new BufferedImage(height, width, pressedSkin.getType());
            } else {
                defaultSkinRotated = new BufferedImage(width, height, defaultSkin.getType());
                highlightedSkinRotated = new BufferedImage(width, height, highlightedSkin.getType());
                pressedSkinRotated = new BufferedImage(width, height, pressedSkin.getType());
            }

            op.filter(defaultSkin, defaultSkinRotated);
            op.filter(highlightedSkin, highlightedSkinRotated);
            op.filter(pressedSkin, pressedSkinRotated);
        }

        // Rotating from the bounds saved in start keeps turns from accumulating.
        if (networkIndicator != null) {
            final Rectangle rect = transformer.translateRect(originalNetworkIndicatorBounds);
            networkIndicator.rotate(rect, rotation);
        }
        // Any rotation drops the backlight look and shows the default skin again.
        currentSkin = defaultSkinRotated;

        repositionControls(transformer);

        for (Screen screen : screens) {
            screen.reposition(transformer, rotation);
        }

        // The preferred size follows the rotated skin, so the component is resized here.
        initBounds();
    }

    /**
     * Subclasses move their own controls with the same translator used for the screens and the
     * network indicator.
     */
    abstract void repositionControls(PositionTranslator transformer);

    /**
     * Rotated skin size times scale; a 200 by 400 skin turned RIGHT at scale 2 gives 800 by 400.
     */
    public Dimension getPreferredSize() {
        return new Dimension(defaultSkinRotated.getWidth() * scale, defaultSkinRotated.getHeight() * scale);
    }

    /**
     * Repaints the containing device component, not this one, with the coordinates passed through
     * unchanged.
     */
    void repaintNow(final int x, final int y, final int width, final int height) {
        device.repaint(x, y, width, height);
    }

    public void setNetworkIndicatorVisibility(final boolean enabled) {
        if (networkIndicator != null) {
            LOGGER.debug("Set NetworkIndicator visibility to " + enabled);
            networkIndicator.setVisible(enabled);
            networkIndicator.repaint();
        }
    }

    public void setBacklight(final boolean backlight) {
        // Backlight on shows the highlighted skin; it stays in effect only until the next
        // rotation.
        if (backlight) {
            currentSkin = highlightedSkinRotated;
        } else {
            currentSkin = defaultSkinRotated;
        }

        repaintNow(0, 0, defaultSkinRotated.getWidth() * scale, defaultSkinRotated.getHeight() * scale);
    }

    /**
     * Takes a shape in skin pixels and repaints its area in component pixels; a polygon is
     * repainted as the bounding box of its scaled vertices, and other shape types cause no
     * repaint.
     */
    public void repaintNow(final Shape shape) {
        if (shape instanceof Rectangle) {
            final Rectangle rect = (Rectangle) shape;
            repaint(rect.x * scale, rect.y * scale, rect.width * scale, rect.height * scale);
        } else if (shape instanceof Polygon) {
            final Polygon poly = (Polygon) shape;
            final int[] xpoints = poly.xpoints;
            final int[] ypoints = poly.ypoints;

            final int[] xpointstmp = new int[xpoints.length];
            final int[] ypointstmp = new int[xpoints.length];

            for (int i = 0; i < xpoints.length; i++) {
                xpointstmp[i] = xpoints[i] * scale;
                ypointstmp[i] = ypoints[i] * scale;
            }

            Polygon scaled = new Polygon(xpointstmp, ypointstmp, xpoints.length);
            repaint(scaled.getBounds());
        }
    }

    /**
     * Visibility is applied to the screens and the network indicator as well as to this component.
     */
    public void setVisible(final boolean aFlag) {
        super.setVisible(aFlag);
        for (Screen screen : screens) {
            screen.setVisible(aFlag);
        }
        if (networkIndicator != null) {
            networkIndicator.setVisible(aFlag);
        }
    }

    /**
     * Delegates the event to all button listeners registered on this device.
     *
     * @param source the pressed control
     */
    public void buttonPressed(final Object source) {
        final int n = buttonListeners.size();
        LOGGER.debug("Notifying " + n + " ButtonListeners about buttonPressed event");
        for (int i = 0; i < n; i++) {
            // Every entry in buttonListeners is cast to ButtonsListener, so only objects that
            // implement it may be added.
            final ButtonsListener listener = (ButtonsListener) buttonListeners.get(i);
            listener.buttonPressed(source);
        }
    }

    /**
     * Delegates the event to all button listeners registered on this device.
     *
     * @param control the released control
     */
    public void buttonReleased(final Object control) {
        final int n = buttonListeners.size();
        LOGGER.debug("Notifying " + n + " ButtonListeners about buttonReleased event");
        for (int i = 0; i < n; i++) {
            final ButtonsListener listener = (ButtonsListener) buttonListeners.get(i);
            listener.buttonReleased(control);
        }
    }

    /**
     * States are numbered from 1, so state 1 uses index 0; 0 or a number above the count is
     * outside the array.
     */
    public void activateInputState(final int state) {
        LOGGER.debug("Activating input state " + state);
        inputStates[state - 1] = true;
    }

    public void deactivateInputState(final int state) {
        LOGGER.debug("Deactivating input state " + state);
        inputStates[state - 1] = false;
    }

    /**
     * The highest active state wins: with states 1 and 3 active this returns 3, and with none
     * active it returns 0.
     */
    public int getInputState() {
        for (int i = inputStateCount - 1; i >= 0; i--) {
            if (inputStates[i]) {
                LOGGER.debug("Current input state is " + (i + 1));
                return i + 1;
            }
        }
        LOGGER.debug("Current input state is 0");
        return 0;
    }

    public void setInputStateCount(final int inputStateCount) {
        this.inputStateCount = inputStateCount;
    }

    public abstract void addControl(DeviceInput control);

    /**
     * Returns a new array holding the screens in the order they were added.
     */
    public Screen[] getScreens() {
        return screens.toArray(new Screen[0]);
    }

    /**
     * Number of component pixels per skin pixel in each direction, taken from the first screen in
     * start.
     */
    protected int scale = 1;
    private Rectangle originalNetworkIndicatorBounds;
    protected boolean inputStates[];
    protected int inputStateCount;
    protected List<InputAwareControl> buttonListeners = new ArrayList<InputAwareControl>();

    Orientation rotation;
    BufferedImage defaultSkin, pressedSkin, highlightedSkin;
    /**
     * Copies of the source skins turned to the current orientation; for NORMAL they are the source
     * images themselves.
     */
    BufferedImage defaultSkinRotated, pressedSkinRotated, highlightedSkinRotated;
    /**
     * The rotated skin being painted now, either the default or the highlighted one.
     */
    protected Image currentSkin;

    protected ArrayList<Screen> screens = new ArrayList<Screen>();
    protected JComponent device;
    protected ImageComponent networkIndicator;

    private String name;

    protected EventManagerSpi eventManager;

    private SupportedOrientations supportedOrientations = new SupportedOrientations();
}
