package com.sun.kvem;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A state of an emulated device with the controls on its skin: keys go to the first control
 * that takes them, mouse events (in unscaled skin coordinates) likewise, and the controls paint
 * over the skin.
 */
public class EMDeviceState extends AbstractEMDeviceState {
    private final List<DeviceInput> controls = new ArrayList<DeviceInput>();

    /**
     * Adds a control of the skin; a control that follows the other buttons is told of them.
     */
    public void addControl(DeviceInput control) {
        controls.add(control);
        if (control instanceof InputAwareControl) {
            buttonListeners.add((InputAwareControl) control);
        }
    }

    void repositionControls(PositionTranslator transformer) {
        for (DeviceInput control : controls) {
            control.reposition(transformer);
        }
    }

    boolean someControlAcceptedEvent(KeyEvent event) {
        for (DeviceInput control : controls) {
            if (control.accept(event)) {
                return true;
            }
        }
        return false;
    }

    void handleMouseEvent(MouseEvent event) {
        int x = event.getX() / scale;
        int y = event.getY() / scale;
        Cursor cursor = null;
        for (DeviceInput control : controls) {
            if (control.accept(event, x, y)) {
                cursor = control.getActiveCursor();
                break;
            }
        }
        if (device != null) {
            device.setCursor(cursor);
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        for (DeviceInput control : controls) {
            control.paint(graphics);
        }
    }
}
