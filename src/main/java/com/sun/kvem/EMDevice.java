/*
 * EMDevice keeps a list of visual device states, shows one at a time, and routes AWT key and mouse
 * input to the visible one. States must be added before start(), which picks the initial state,
 * hides the others, subscribes to rotation reports from every state and enables input. Key events
 * pass through a modifier filter, then the current state's controls, and only then reach the
 * KeyEventHandler. Rotation and state switches update the state objects, repack the enclosing
 * window and then notify the registered listeners.
 */
package com.sun.kvem;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is a KVEM-specific proxy device that can manage different device visual
 * states (including rotation) and delegate user input to the current state
 * object.
 */
public class EMDevice
    extends AbstractEMDevice
    implements KeyListener,
        NetworkIndicatorSupport,
        BacklightSupport,
        DeviceActivation,
        VMRotationListener,
        EMDeviceMBean
{
    /**
     * Supplies the lock taken by setActiveWithLock, so it must be set before that call.
     */
    private Lime lime;
    private static final Logger LOGGER
        = Logger.getLogger(EMDevice.class);

    /**
     * Gates only mouse delegation; the key listener methods do not check it.
     */
    private boolean active;
    /**
     * Last backlight value forwarded; it starts false, so an initial setBacklight(false) is not
     * forwarded.
     */
    private boolean lastLightMode;

    /**
     * Receives every key event that passes the filter and that no control of the current state
     * accepts; must be set before key events arrive.
     */
    private KeyEventHandler keyEventHandler;
    /**
     * When false, setOrientation is ignored and start() forces the rotation back to NORMAL.
     */
    private boolean canRotate;
    protected Orientation rotation = Orientation.NORMAL;
    /**
     * The visible state; null until start() runs, so the input, size and indicator methods need
     * start() first.
     */
    protected EMDeviceState deviceState;
    protected EMDeviceState initialState;
    /**
     * The order of addition decides the cycle used by nextDeviceState and the index reported by
     * getDeviceStateIndex.
     */
    protected List<EMDeviceState> deviceStates = new ArrayList<>();
    protected List<EmulatorRotationListener> rotationListeners = new ArrayList<>();
    protected List<EmulatorStateListener> stateListeners = new ArrayList<>();
    /**
     * Remembered so that switchDeviceState can apply the current indicator setting to the newly
     * shown state.
     */
    protected boolean lastNetworkIndicatorMode;

    public EMDevice() {}

    /**
     * The state is kept in the list and also passed to the inherited add call.
     */
    public void addDeviceState(final EMDeviceState deviceState) {
        this.deviceStates.add(deviceState);
        add(deviceState);
    }

    public void setInitialState(final EMDeviceState state) {
        this.initialState = state;
    }

    public void setLime(final Lime lime) {
        this.lime = lime;
    }

    public void setKeyEventHandler(final KeyEventHandler keyEventHandler) {
        this.keyEventHandler = keyEventHandler;
    }

    public boolean supportsRotation() {
        return canRotate;
    }

    public void setSupportsRotation(final boolean canRotate) {
        this.canRotate = canRotate;
    }

    /**
     * Shows the initial device state, registers for rotation notifications
     * from all states and enables key and mouse event processing.
     */
    public void start() {
        deviceState = getInitialState();

        // Every state is hidden first so that only the initial state ends up visible.
        for (final EMDeviceState next : deviceStates) {
            next.setVisible(false);
        }

        deviceState.setVisible(true);
        
        // Lets any state report an orientation change back through notifyRotationChanged.
        for (final EMDeviceState next : deviceStates) {
            next.addRotationListener(this);
        }
        
        // KEY_EVENT_MASK |  MOUSE_EVENT_MASK | MOUSE_MOTION_EVENT_MASK;
        enableEvents(AWTEvent.KEY_EVENT_MASK
            | AWTEvent.MOUSE_EVENT_MASK
            | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        // With rotation supported, the orientation given earlier to setInitialOrientation is
        // pushed to all states and listeners; otherwise that value is discarded.
        if (canRotate) {
            // initializes graphics
            rotationChanged();
        } else {
            rotation = Orientation.NORMAL;
        }
    }

    /**
     * Returns the initial state object for this device - either one
     * indicated the developer or the first one in the list of added
     * states.
     */
    public EMDeviceState getInitialState() {
        // With no explicit initial state and no added states, get(0) throws
        // IndexOutOfBoundsException.
        return initialState == null ? deviceStates.get(0) : initialState;
    }

    protected void processMouseMotionEvent(final MouseEvent mouseevent) {
        delegateMouseEvent(mouseevent);
    }

    protected void processMouseEvent(final MouseEvent mouseevent) {
        delegateMouseEvent(mouseevent);
    }

    /**
     * Plain and motion mouse events both end here and are dropped while the device is inactive.
     */
    private void delegateMouseEvent(final MouseEvent mouseevent) {
        if (isActive()) {
            deviceState.handleMouseEvent(mouseevent);
        }
    }

    public Dimension getPreferredSize() {
        // Window packing in updateWindowSize sizes the window from this, so the window follows the
        // current state.
        return deviceState.getPreferredSize();
    }

    public void update(final Graphics g) {
        // Repaint requests go straight to paint.
        paint(g);
    }

    public void keyPressed(final KeyEvent keyevent) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key pressed: " + keyevent);
        }

        // Dropped events reach neither the device controls nor the KeyEventHandler.
        if (filterKeyEvent(keyevent)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key press filtered: " + keyevent);
            }

            return;
        }

        if (someControlAcceptedEvent(keyevent)) {
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: "
                + keyevent);
        }

        // Reached only when no control of the current state took the event; keyReleased and
        // keyTyped follow the same three steps.
        keyEventHandler.keyboardKeyPressed(keyevent);
    }

    public void keyReleased(final KeyEvent keyevent) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key released: " + keyevent);
        }

        if (filterKeyEvent(keyevent)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key release filtered: " + keyevent);
            }

            return;
        }

        if (someControlAcceptedEvent(keyevent)) {
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: "
                + keyevent);
        }

        keyEventHandler.keyboardKeyReleased(keyevent);
    }

    public void keyTyped(final KeyEvent keyevent) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Key typed: " + keyevent);
        }

        if (filterKeyEvent(keyevent)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Key type filtered: " + keyevent);
            }

            return;
        }

        if (someControlAcceptedEvent(keyevent)) {
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("None of device controls processed this event: "
                + keyevent);
        }

        keyEventHandler.keyboardKeyTyped(keyevent);
    }

    private boolean someControlAcceptedEvent(
        final KeyEvent keyEvent)
    {
        return deviceState
            .someControlAcceptedEvent(keyEvent);
    }

    /**
     * Returns true, meaning drop, when Alt or Ctrl is held or the key itself is Alt, Ctrl or
     * Escape: Ctrl+C is dropped, a plain 'a' passes. Key-typed events carry VK_UNDEFINED as their
     * key code, so only the modifier test can drop them.
     */
    private boolean filterKeyEvent(final KeyEvent keyevent) {
        if (!keyevent.isAltDown()
            && !keyevent.isControlDown()
            && keyevent.getKeyCode() != KeyEvent.VK_ALT
            && keyevent.getKeyCode() != KeyEvent.VK_CONTROL
            && keyevent.getKeyCode() != KeyEvent.VK_ESCAPE)
        {
            return false;
        }

        return true;
    }

    public void setActiveWithLock(final boolean active) {
        // Changes the flag only while holding the lock obtained from lime.
        synchronized (lime.getLock()) {
            setActive(active);
        }
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public synchronized void setBacklight(
        final boolean light)
    {
        // Only changes are forwarded, and only to the current state; switchDeviceState does not
        // pass the backlight value to the next state.
        if (this.lastLightMode != light) {
            this.lastLightMode = light;
            
            deviceState.setBacklight(light);
        }
    }

    public void setNetworkIndicator(
            final int level)
    {
        // A level of 2 or more shows the indicator; 0 and 1 hide it.
        final boolean state = level > 1;
        if (state != this.lastNetworkIndicatorMode) {
            this.lastNetworkIndicatorMode = state;

            deviceState.setNetworkIndicatorVisibility(
                state);
        }
    }

    /**
     * Walks up the parent chain to the first Window and packs it to the new preferred size; if the
     * device is in no window, nothing happens.
     */
    private void updateWindowSize() {
        Component component = this;

        while (component != null
               && !(component instanceof Window))
        {
            component = component.getParent();
        }

        final Window window = (Window) component;

        if (window != null) {
            window.pack();
        }
    }

    /**
     * Switches to the next device state. Returns new state.
     *
     * @return the new device state
     */
    public EMDeviceState nextDeviceState() {
        // With three states and the third current, the index becomes 3 and wraps to 0; a current
        // state missing from the list gives -1 + 1 = 0.
        int stateIndex = deviceStates.indexOf(deviceState)
            + 1;

        if (stateIndex >= deviceStates.size()) {
            stateIndex = 0;
        }

        final EMDeviceState nextState = deviceStates.get(
            stateIndex);
        
        switchDeviceState(nextState);
        return nextState;
    }

    public void switchDeviceState(final EMDeviceState state) {
        // A null or already current state is ignored, so listeners are not told of a switch that
        // did not happen.
        if (state == null || state == deviceState) {
            return;
        }

        // The old state's indicator is cleared and the new one gets the remembered mode, so only
        // the visible state shows it.
        deviceState.setVisible(false);
        deviceState.setNetworkIndicatorVisibility(false);

        deviceState = state;
        deviceState.setVisible(true);
        deviceState.setNetworkIndicatorVisibility(lastNetworkIndicatorMode);

        // The window is repacked before listeners are notified, so they see the new size.
        updateWindowSize();

        notifyStateListeners();
    }

    protected void rotationChanged() {
        // Every state gets the orientation, not only the visible one, so a later switch shows a
        // state already in the same orientation.
        for (final EMDeviceState state : deviceStates) {
            state.setRotation(rotation);
        }

        updateWindowSize();
        repaint();

        notifyRotationListeners();
    }

    public void notifyRotationChanged(
        final Object source,
        final Orientation rotation)
    {
        // A report of the orientation the device already has is ignored, so repeated reports of
        // the same value trigger no new round of updates.
        if (this.rotation == rotation) {
            return;
        }

        // Going through setOrientation means reports are ignored when rotation is unsupported.
        setOrientation(rotation);
    }

    public void rotateClockwise() {
        // The next orientation comes from the current one; the call has no effect when rotation is
        // unsupported.
        setOrientation(rotation.rotateClockwise());
    }

    public void rotateCounterclockwise() {
        setOrientation(rotation.rotateCounterclockwise());
    }

    public void setOrientation(
        final Orientation rotation)
    {
        // When rotation is unsupported the request is dropped without updating states or notifying
        // listeners.
        if (canRotate) {
            this.rotation = rotation;

            // initializes graphics
            rotationChanged();
        }
    }

    public void setInitialOrientation(
        final Orientation rotation)
    {
        // Stores the value without telling states or listeners; start() applies it when rotation
        // is supported and otherwise replaces it with NORMAL.
        this.rotation = rotation;
    }

    public Orientation getCurrentRotation() {
        return rotation;
    }

    public int getDeviceStateIndex(
        final EMDeviceState state)
    {
        // Returns -1 for a state that was never added.
        return deviceStates.indexOf(state);
    }

    public void addRotationListener(
        final EmulatorRotationListener listener)
    {
        rotationListeners.add(listener);
    }

    public void removeRotationListener(
        final EmulatorRotationListener listener)
    {
        rotationListeners.remove(listener);
    }

    private void notifyRotationListeners() {
        for (final EmulatorRotationListener next
            : rotationListeners)
        {
            // Listeners are told in registration order, each receiving the new orientation.
            next.notifyRotationChanged(rotation);
        }
    }

    public void addStateListener(
        final EmulatorStateListener listener)
    {
        stateListeners.add(listener);
    }

    public void removeStateListener(
        final EmulatorStateListener listener)
    {
        stateListeners.remove(listener);
    }

    private void notifyStateListeners() {
        for (final EmulatorStateListener next
            : stateListeners)
        {
            // Each listener receives the state that is now current.
            next.notifyStateChanged(deviceState);
        }
    }

    public Object getPrimaryScreen() {
        // Uses the first screen of the initial state, not of the current one; an empty screen
        // array makes this throw ArrayIndexOutOfBoundsException.
        return getInitialState().getScreens()[0];
    }

}
