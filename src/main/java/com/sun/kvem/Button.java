/*
 * Models one clickable key of an emulated device skin as a small state machine that turns mouse
 * and keyboard events into press and release calls. Each instance holds its hit region, key
 * triggers and current state, and accept forwards each event to the current ButtonState object.
 * That object decides whether the event is handled, calls keyPressed or keyReleased and moves to
 * another state through the states array. Presses and releases run the subclass hook, notify the
 * DeviceStateSpi and play an optional sound. Every state change repaints the region, so
 * setDeviceState and a region (setRegion or create) must be in place before events or painting
 * arrive.
 */
package com.sun.kvem;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class Button implements DeviceInput {

    private static final Logger LOGGER = Logger.getLogger(Button.class);

    /**
     * Indices into the states array, not state objects; with regularStates each index picks the
     * matching state, while stickyStates maps all four indices to ARMED_MOUSE.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_HIGHLIGHTED = 1;
    private static final int STATE_ARMED_MOUSE = 2;
    private static final int STATE_ARMED_KEY = 3;

    // Scaling factor of the displayed skin.
    private static final int scale = Device.getIntegerProperty("scale", 1);

    /** Sound object used to play button click noise */
    private ButtonSoundImpl beep;

    /** Where we get information about the sound */
    private Properties properties;

    /** The name of the button being pressed, e.g. FIRE, UP etc */
    protected String name;

    /** The coordinates from the skin file */
    private int[] originalPosition;

    /** The current state of the button */
    protected ButtonState state = ButtonState.DEFAULT;
    /**
     * Lookup table used by setState(int) and the state classes; swapping it for stickyStates makes
     * every state change land in ARMED_MOUSE, so a sticky button stays armed until a second press
     * restores regularStates.
     */
    private ButtonState[] states = ButtonState.regularStates;

    /** Whether a sticky button is currently held armed */
    private static boolean activeStickyButton = false;

    /** These correspond to the four states we can be in
     *
     * DEFAULT - in this we handle mouse press, mouse move and key press
     * HIGHLIGHTED - the pointer is over the button
     * ARMED_MOUSE - we accept press, release, move and drag
     * ARMED_KEY - we accept key release events
     */
    private interface ButtonState {
        /**
         * Each accept returns true when this state handled the event for the given button, and
         * false when it leaves the event alone.
         */
        boolean accept(Button h, MouseEvent e);
        boolean accept(Button h, KeyEvent e);
        void paint(Button h, Graphics g);

        /**
         * Shared single instances: the states keep no per-button data and work on the Button
         * passed in, so one object of each kind serves every button.
         */
        ButtonState DEFAULT = new DefaultButtonState();
        ButtonState HIGHLIGHTED = new HighlightedButtonState();
        ButtonState ARMED_MOUSE = new ArmedMouseState();
        ButtonState ARMED_KEY = new ArmedKeyState();

        /** The set of states we're in when nothing is happening */
        ButtonState[] regularStates = new ButtonState[]{DEFAULT, HIGHLIGHTED,
                ARMED_MOUSE, ARMED_KEY};

        /** The set of states we're in during sticky */
        ButtonState[] stickyStates = new ButtonState[]{ARMED_MOUSE,
                ARMED_MOUSE,
                ARMED_MOUSE,
                ARMED_MOUSE};
    }

    /** Whether the pointer is inside the active region */
    private boolean pointerInRegion;
    /**
     * Hit area in skin coordinates, a Rectangle or Polygon built by updateActiveRegion or create;
     * it is also the area repainted and clipped when drawing.
     */
    protected Shape activeRegion;
    protected DeviceStateSpi deviceState;
    /**
     * Null until the first addKeyCodeTrigger call; addInt keeps it free of duplicates.
     */
    protected int[] keyTriggers;
    protected boolean sticky; /* does this button toggle? */

    /**
     * Fallback geometry, used by create only when no region was set through setRegion.
     */
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Picks the state from the current table, so setState(STATE_HIGHLIGHTED) while sticky still
     * yields ARMED_MOUSE.
     */
    void setState(final int i) {
        LOGGER.debug("Setting state of " + name + " to " + i);
        setState(states[i]);
    }

    /**
     * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x26" gives 38;
     * anything that fails to parse, such as a key name, is looked up through KeyEventHelper
     * instead.
     */
    static int parseActivatorKeyCode(String expr) throws IllegalArgumentException {
        try {
            return Integer.decode(expr).intValue();
        } catch (NumberFormatException e) {
            // the number parse failed, so take it is a symbolic name
            return getDefaultActivatorKeyCode(expr);
        }
    }

    static int getDefaultActivatorKeyCode(String name) {
        return KeyEventHelper.getCode(name);
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setProperties(Properties p) {
        this.properties = p;
    }

    public void setDeviceState(DeviceStateSpi r) {
        deviceState = r;
    }

    /**
     * the active region is set here.
     */
    public void setRegion(final int[] a) {
        originalPosition = a;
        updateActiveRegion(a);
    }

    private void updateActiveRegion(final int[] a) {
        // Four values are always read as x, y, width, height; a longer even list becomes a polygon
        // of x/y pairs, so {0,0,10,0,10,10} is a three-point triangle; two values or an odd count
        // are rejected.
        if (a.length == 4) {
            activeRegion = new Rectangle(a[0], a[1], a[2], a[3]);
        } else if (a.length > 4 && a.length % 2 == 0) {
            // build a polygon from the x/y pairs
            int x[] = new int[a.length / 2];
            int y[] = new int[a.length / 2];
            int npoints = a.length / 2;
            for (int i = 0; i < a.length; i += 2) {
                x[i / 2] = a[i];
                y[i / 2] = a[i + 1];
            }
            activeRegion = new Polygon(x, y, npoints);
        } else {
            throw new IllegalArgumentException("Incorrect number of entries in button coordinates: " + a.length);
        }
    }

    /**
     * Shared press path for both key and mouse presses: subclass hook first, then the device state
     * notification, then the press sound.
     */
    private void keyPressed(final InputEvent e) {
        LOGGER.trace("Input event accepted by " + this);
        handleKeyPressed(e);
        deviceState.buttonPressed(this);
        beep("press");
    }

    protected abstract void handleKeyPressed(final InputEvent e);

    private void keyReleased(final InputEvent e) {
        LOGGER.trace("Input event accepted by " + this);
        handleKeyReleased(e);
        deviceState.buttonReleased(this);
        beep("release");
    }

    protected abstract void handleKeyReleased(final InputEvent e);

    /**
     * The sound object is created lazily on the first press or release and reused afterwards;
     * without properties the button is silent.
     */
    private void beep(String event) {
        if (properties == null) {
            // no sound properties, so ignore the beep.
            return;
        }
        if (beep == null) {
            beep = new ButtonSoundImpl(name, properties);
        }
        beep.play(event);
    }

    /**
     * Every transition repaints the region, so deviceState must be set before any event reaches
     * the button.
     */
    private void setState(ButtonState state) {
        this.state = state;
        repaint();
    }

    private void setStates(ButtonState[] states) {
        this.states = states;
    }

    private ButtonState[] getStates() {
        return this.states;
    }

    /**
     * Writes the static flag shared by all buttons, which lets only one sticky button be held
     * armed at a time.
     */
    private void setActiveStickyButton(boolean b) {
        activeStickyButton = b;
    }

    /**
     * Draws only the overlay for the current state; the default state draws nothing, leaving the
     * plain skin visible.
     */
    public void paint(final Graphics g) {
        state.paint(this, g);
    }

    private void repaint() {
        deviceState.repaintNow(activeRegion);
    }

    /**
     * Gets the type of cursor to appear  when the  mouse is passed over
     * for this device input.
     */
    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    public boolean accept(final KeyEvent e) {
        // Any modifier held, for example Shift or Ctrl, makes the button ignore the key entirely.
        if (e.getModifiers() != 0) {
            // don't do anything with keyboard events that are modified.
            return false;
        }

        return state.accept(this, e);
    }

    public boolean accept(final MouseEvent e, int x, int y) {
        // The hit test runs before dispatch so the state sees whether the given coordinates are
        // inside the region for this very event.
        pointerInRegion = activeRegion.contains(x, y);
        return state.accept(this, e);
    }

    /**
     * Formats as "(x, y), WxH", for example "(10, 20), 30x40".
     */
    static String rect(Rectangle r) {
        return "(" + r.x + ", " + r.y + ")" + ", " +
                r.width + "x" + r.height;
    }

    /**
     * Translates the original coordinates and rebuilds the active region.
     */
    public void reposition(PositionTranslator tr) {

        // A button never given a region gets one here from x, y, width and height.
        if (originalPosition == null) {
            create();
        }

        if (originalPosition.length % 2 != 0) {
            // wrong number, so don't change.
            return;
        }

        // Always derived from the untranslated coordinates, so repeated repositioning does not
        // accumulate offsets.
        final int[] mergedEvents = new int[originalPosition.length];

        // A rectangle is translated as a whole so its width and height go through the translator;
        // a polygon is translated point by point.
        if (originalPosition.length == 4) {
            Rectangle orig = new Rectangle(originalPosition[0],
                    originalPosition[1],
                    originalPosition[2],
                    originalPosition[3]);

            Rectangle rect = tr.translateRect(orig);
            mergedEvents[0] = rect.x;
            mergedEvents[1] = rect.y;
            mergedEvents[2] = rect.width;
            mergedEvents[3] = rect.height;
        } else {
            for (int i = 0; i < originalPosition.length; i += 2) {
                Point orig = new Point(originalPosition[i], originalPosition[i + 1]);

                Point p = tr.translatePoint(orig);
                mergedEvents[i] = p.x;
                mergedEvents[i + 1] = p.y;
            }
        }

        updateActiveRegion(mergedEvents);
    }

    /**
     * Whether any key code triggers this button.
     */
    public boolean hasKeyTriggers() {
        // addInt never builds an empty array, so non-null means at least one trigger.
        return keyTriggers != null;
    }

    /**
     * Add the specified key code to the list of triggers for this button.
     */
    void addKeyCodeTrigger(final int keyCode) {
        LOGGER.debug("Adding trigger for key code " + keyCode);
        keyTriggers = addInt(keyTriggers, keyCode);
    }

    private static int[] addInt(final int[] a, final int value) {
        // Returns the same array when the value is already present; otherwise a copy one longer,
        // e.g. {38} plus 40 gives {38, 40}, while {38} plus 38 stays {38}.
        if (a == null) {
            return new int[]{value};
        }

        for (int i : a) {
            if (i == value)
                return a;
        }
        int[] newA = new int[a.length + 1];
        System.arraycopy(a, 0, newA, 0, a.length);
        newA[a.length] = value;
        return newA;
    }

    /**
     * is this key one of our appropriate triggers?
     */
    protected boolean triggeredBy(final int keyCode) {
        // With no triggers added, no key code ever matches.
        return containsTrigger(keyTriggers, keyCode);
    }

    private static boolean containsTrigger(final int[] input, final int keyCode) {
        if (input != null) {
            for (int r : input) {
                if (r == keyCode) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void create() {
        // We don't allow overriding of the region.
        if (activeRegion == null) {
            // Records the fallback rectangle as the original position so reposition can translate
            // it later; a region already set by setRegion is kept untouched.
            originalPosition = new int[]{x, y, width, height};
            activeRegion = new Rectangle(x, y, width, height);
        }
    }

    /**
     * The topmost state, which can transfer us to any other state (not
     * sticky)
     */
    private static class DefaultButtonState implements ButtonState {

        /**
         * A trigger key press fires the press and moves to the key-armed state, which then waits
         * for the matching release.
         */
        public boolean accept(final Button h, final KeyEvent e) {
            final int keyCode = e.getKeyCode();

            if (e.getID() == KeyEvent.KEY_PRESSED && h.triggeredBy(keyCode)) {
                LOGGER.trace("This button reacts on this KEY_PRESSED event");
                h.keyPressed(e);
                h.setState(h.states[STATE_ARMED_KEY]);
                return true;
            }
            return false;
        }

        public boolean accept(final Button h, final MouseEvent e) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    if (h.pointerInRegion) {
                        // A sticky press arms this button only if no other sticky button is held;
                        // it then switches to stickyStates and claims the shared flag before
                        // firing the press.
                        if (h.sticky) {
                            if (activeStickyButton) {
                                // don't activate sticky if another accepted the event.
                                return false;
                            }
                            h.setStates(ButtonState.stickyStates);
                            h.setActiveStickyButton(true);
                        }
                        h.keyPressed(e);
                        h.setState(h.states[STATE_ARMED_MOUSE]);
                        return true;
                    }
                    break;

                case MouseEvent.MOUSE_MOVED:
                    // Hovering only highlights; the method still returns false, so the move is not
                    // reported as handled.
                    if (h.pointerInRegion) {
                        h.setState(STATE_HIGHLIGHTED);
                    }
                    break;
            }
            return false;
        }

        @Override
        public void paint(Button h, Graphics g) {
        }

        @Override
        public String toString() {
            return "ButtonState.DEFAULT";
        }
    }

    private static class HighlightedButtonState implements ButtonState {

        public boolean accept(final Button h, final MouseEvent e) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // Presses and key events behave exactly as in the default state.
                    return DEFAULT.accept(h, e);

                case MouseEvent.MOUSE_MOVED:
                    // Leaving the region drops the highlight; moves inside it keep it.
                    if (!h.pointerInRegion) {
                        h.setState(h.states[STATE_DEFAULT]);
                    }
            }
            return false;
        }


        public boolean accept(final Button h, final KeyEvent e) {
            return DEFAULT.accept(h, e);
        }


        public void paint(Button h, Graphics g) {
            // Painting goes to a copy of the Graphics so the clip set below does not leak into the
            // caller's context; the copy is disposed at the end.
            final Graphics clipped = g.create();
            final Rectangle r = h.activeRegion.getBounds();

            // The clip follows the exact region shape in screen pixels, each coordinate multiplied
            // by scale, so polygon buttons are not highlighted outside their outline.
            if (h.activeRegion instanceof Rectangle) {
                Rectangle poly = (Rectangle) h.activeRegion;
                clipped.setClip(poly.x * scale, poly.y * scale,
                        poly.width * scale, poly.height * scale);
            } else if (h.activeRegion instanceof Polygon) {
                Polygon poly = (Polygon) h.activeRegion;
                int[] outx = poly.xpoints;
                int[] outy = poly.ypoints;
                int[] inx = new int[outx.length];
                int[] iny = new int[outx.length];
                for (int i = 0; i < outx.length; i++) {
                    inx[i] = outx[i] * scale;
                    iny[i] = outy[i] * scale;
                }
                clipped.setClip(new Polygon(inx, iny, outx.length));
            }
            // Copies the region's bounding box from the highlighted image, with source corners in
            // skin coordinates and destination corners scaled; with scale 2 and bounds (10, 20,
            // 30, 40) the source is (10,20)-(40,60) and the destination (20,40)-(80,120).
            clipped.drawImage(h.deviceState.getHighlightedImage(),
                    r.x * scale, r.y * scale,
                    (r.width + r.x) * scale,
                    (r.height + r.y) * scale,
                    r.x, r.y, r.width + r.x, r.height + r.y, null);
            clipped.dispose();

        }

        @Override
        public String toString() {
            return "ButtonState.HIGHLIGHT";
        }
    }

    private static class ArmedMouseState extends ArmedState {


        public boolean accept(final Button h, final MouseEvent e) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // A second press inside a sticky button ends sticky mode: it fires another
                    // press, restores regularStates and frees the shared flag, leaving the button
                    // armed so the next release takes the normal release path.
                    if (h.pointerInRegion) {
                        h.keyPressed(e);
                        // A further press ends the sticky mode.
                        h.setStates(ButtonState.regularStates);
                        h.setActiveStickyButton(false);
                        h.setState(h.states[STATE_ARMED_MOUSE]);
                        return true;
                    }
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    // While sticky, the release after the first press is not handled, so the
                    // button stays pressed.
                    if (h.getStates() == ButtonState.stickyStates) {
                        // sticky buttons stay armed after the release.
                        return false;
                    }
                    h.keyReleased(e);
                    // After the release the button shows highlighted if the pointer is still over
                    // it, otherwise default.
                    if (h.pointerInRegion) {
                        h.setState(h.states[STATE_HIGHLIGHTED]);
                    } else {
                        h.setState(h.states[STATE_DEFAULT]);
                    }
                    return true;

                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:
                    // Pointer movement cannot release a sticky button.
                    if (h.getStates() == ButtonState.stickyStates) {
                        // ignore movement while sticky.
                        return true;
                    }
                    // Dragging off a non-sticky button releases it even though the mouse button is
                    // still down.
                    if (!h.pointerInRegion) {
                        // motion outside of the original "ARMED" button.
                        h.keyReleased(e);
                        h.setState(h.states[STATE_DEFAULT]);
                        return true;
                    }
                    break;
            }
            return false;
        }

        /**
         * Keys are not handled while the mouse holds the button.
         */
        public boolean accept(final Button h, final KeyEvent e) {
            // can't handle this, so just ignore it.
            return false;
        }


    }

    private static class ArmedKeyState extends ArmedState {

        /**
         * While a key holds the button, mouse events are not handled, so the mouse cannot release
         * or re-press it.
         */
        public boolean accept(final Button h, final MouseEvent e) {
            return false;
        }

        public boolean accept(final Button h, final KeyEvent e) {
            final int keyCode = e.getKeyCode();

            // Only a release of a trigger key ends the key press; the next state depends on where
            // the mouse pointer was last seen.
            if (e.getID() == KeyEvent.KEY_RELEASED) {
                if (h.triggeredBy(keyCode)) {
                    LOGGER.trace("This button reacts on this KEY_RELEASED event");
                    h.keyReleased(e);
                    if (h.pointerInRegion) {
                        h.setState(h.states[STATE_HIGHLIGHTED]);
                    } else {
                        h.setState(h.states[STATE_DEFAULT]);
                    }
                    return true;
                }
            } else if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (h.triggeredBy(keyCode)) {
                    // consume this key until we see the release. We don't
                    // want any other key events seeing this.
                    return true;
                }
            }
            return false;
        }


    }

    /**
     * Common painting for both armed states: the same clipping and scaling as the highlighted
     * state, but drawing from the pressed image.
     */
    abstract static class ArmedState implements ButtonState {

        public void paint(Button h, Graphics g) {
            final Graphics clipped = g.create();
            final Rectangle r = h.activeRegion.getBounds();
            if (h.activeRegion instanceof Rectangle) {
                Rectangle poly = (Rectangle) h.activeRegion;
                clipped.setClip(poly.x * scale, poly.y * scale,
                        poly.width * scale, poly.height * scale);
            } else if (h.activeRegion instanceof Polygon) {
                Polygon poly = (Polygon) h.activeRegion;
                int[] outx = poly.xpoints;
                int[] outy = poly.ypoints;
                int[] inx = new int[outx.length];
                int[] iny = new int[outx.length];
                for (int i = 0; i < outx.length; i++) {
                    inx[i] = outx[i] * scale;
                    iny[i] = outy[i] * scale;
                }
                clipped.setClip(new Polygon(inx, iny, outx.length));
            }
            clipped.drawImage(h.deviceState.getPressedImage(),
                    r.x * scale, r.y * scale,
                    (r.width + r.x) * scale,
                    (r.height + r.y) * scale,
                    r.x, r.y, r.width + r.x, r.height + r.y, null);
            clipped.dispose();
        }

        @Override
        public String toString() {
            return "ButtonState.ARMED";
        }

    }


}
