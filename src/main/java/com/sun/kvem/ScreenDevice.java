/*
 * Turns mouse events over the emulated screen into pen events for the event manager. A press
 * starts a drag and sends pen-down, drags (and plain moves when enabled) send pen-move, and a
 * release ends the drag with pen-up. Coordinates are first moved to the nearest point inside the
 * screen. Key events are never accepted, and painting and repositioning do nothing.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class ScreenDevice
    implements DeviceInput
{

    private static final Logger LOGGER
        = Logger.getLogger(ScreenDevice.class);


    /**
     * When true, mouse movement with no button held also produces pen-move events.
     */
    private boolean eventOnMouseMove;
    /**
     * True between a press and a release, so that events leaving the screen during a drag are
     * still handled.
     */
    private transient boolean dragging;

    private EventManagerSpi eventManager;
    private Screen screen;

    public void setEventOnMouseMove(
        final boolean eventOnMouseMove)
    {
        this.eventOnMouseMove = eventOnMouseMove;
    }

    public void setEventManager(
        final EventManagerSpi eventManager)
    {
        this.eventManager = eventManager;
    }

    public void setScreen(
        final Screen screen)
    {
        this.screen = screen;
    }

    public boolean accept(
        final MouseEvent event,
        final int x,
        final int y)
    {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Processing mouse event at " + x + ':' + y);
        }

        // Outside a drag, events off the screen are declined so that other inputs can take them;
        // during a drag they are kept.
        if(!dragging && !this.screen.isIn(x, y)) {
            return false;
        }

        // A drag that leaves the screen past its right edge, for example, is reported at the
        // nearest point on that edge.
        final Point p = this.screen.getNearestLocationInScreen(
            x, y);

        final int px = p.x;
        final int py = p.y;

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Translated mouse event to " +
                px + ':' + py);
        }

        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                dragging = true;

                this.eventManager.penDown(px, py, event);
                return true;
            }

            case MouseEvent.MOUSE_MOVED: {
                // Plain mouse moves only produce pen events when enabled.
                if (!eventOnMouseMove) {
                    return false;
                }

                // Fall through to MOUSE_DRAGGED.
            }

            case MouseEvent.MOUSE_DRAGGED: {
                this.eventManager.penMove(px, py, event);
                return true;
            }

            case MouseEvent.MOUSE_RELEASED: {
                dragging = false;

                this.eventManager.penUp(px, py, event);
                return true;
            }
        }

        // Other event IDs, such as clicked, entered and exited, are declined.
        return false;
    }

    public boolean accept(
        final KeyEvent event)
    {
        return false;
    }
    
    public void paint(
        final Graphics g)
    {
    }

    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(
            Cursor.CROSSHAIR_CURSOR);
    }

    public void reposition(
        final PositionTranslator translator)
    {

    }

}
