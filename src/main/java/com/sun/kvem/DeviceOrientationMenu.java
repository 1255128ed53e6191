/*
 * Builds a menu with one radio item per Orientation and two items that step the orientation
 * clockwise or counterclockwise, keeping the selected item, the device orientation and injected
 * MIDP rotate events in step. currentOrientation is shared by the actions and the listener
 * callbacks. Choosing an item sets the device orientation, injects the event and records it, while
 * device callbacks either re-enable items for the new state or sync the selection. Setters come
 * first, then create builds the items, then start registers the listeners and applies the
 * configured starting orientation.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;
import com.sun.jme.toolkit.ui.util.Menu;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class DeviceOrientationMenu extends Menu
                        implements EmulatorStateListener, EmulatorRotationListener {

    private EMDevice device;
    private ButtonGroup buttonGroup;
    private EventManagerSpi eventManager;
    private Map<Orientation, JRadioButtonMenuItem> items;
    /**
     * Orientation last applied or reported; setInitialOrientation sets the value that start
     * applies.
     */
    private Orientation currentOrientation = Orientation.NORMAL;

    private String rotateClockwiseText = "Rotate clockwise";
    private String rotateCounterclockwiseText = "Rotate counterclockwise";
    private String rotateClockwiseAccel = "F8";
    private String rotateCounterclockwiseAccel = "F9";

    public void setDevice(EMDevice d) {
        this.device = d;
    }

    public void setEventManager(EventManagerSpi e) {
        this.eventManager = e;
    }

    public void setRotateClockwiseAccelerator(String a) {
        rotateClockwiseAccel = a;
    }

    public void setRotateClockwiseText(String s) {
        rotateClockwiseText = s;
    }

    public void setRotateCounterclockwiseAccelerator(String a) {
        rotateCounterclockwiseAccel = a;
    }

    public void setRotateCounterclockwiseText(String s) {
        rotateCounterclockwiseText = s;
    }

    public void setInitialOrientation(Orientation o) {
        currentOrientation = o;
    }

    public void create() {
        items = new HashMap<Orientation, JRadioButtonMenuItem>();
        buttonGroup = new ButtonGroup();

        // Always preselects NORMAL regardless of setInitialOrientation; start moves the selection
        // afterwards.
        Orientation initialOrientation = Orientation.NORMAL;

        for (Orientation o : Orientation.values()) {
            createMenuFor(o, initialOrientation == o);
        }

        add(new JPopupMenu.Separator());

        ShiftOrientationAction rotateClockwiseAction = new ShiftOrientationAction();
        rotateClockwiseAction.setActionName(rotateClockwiseText);
        rotateClockwiseAction.setAccelerator(rotateClockwiseAccel);
        rotateClockwiseAction.setClockwise(true);
        JMenuItem rotateClockwiseItem = new JMenuItem();
        rotateClockwiseItem.setAction(rotateClockwiseAction);
        add(rotateClockwiseItem);

        ShiftOrientationAction rotateCounterclockwiseAction = new ShiftOrientationAction();
        rotateCounterclockwiseAction.setActionName(rotateCounterclockwiseText);
        rotateCounterclockwiseAction.setAccelerator(rotateCounterclockwiseAccel);
        rotateCounterclockwiseAction.setClockwise(false);
        JMenuItem rotateCounterclockwiseItem = new JMenuItem();
        rotateCounterclockwiseItem.setAction(rotateCounterclockwiseAction);
        add(rotateCounterclockwiseItem);

        // On a device without rotation every item is disabled and start does nothing, so the menu
        // stays at NORMAL.
        if (!device.supportsRotation()) {
            rotateClockwiseItem.setEnabled(false);
            rotateCounterclockwiseItem.setEnabled(false);

            for (JRadioButtonMenuItem i : items.values()) {
                i.setEnabled(false);
            }
        }
    }

    public void start() {
        if (device.supportsRotation()) {
            device.addStateListener(this);
            device.addRotationListener(this);

            // Applies the initial state's supported orientations once, as a later state change
            // would.
            notifyStateChanged(device.getInitialState());

            if (currentOrientation != Orientation.NORMAL) {
                // NORMAL is preselected in the menu, so only other
                // orientations need to be applied.
                JRadioButtonMenuItem i = items.get(currentOrientation);
                buttonGroup.setSelected(i.getModel(), true);
                eventManager.injectRotateEvent(currentOrientation.toMidpOrientation());
            }
        }
    }

    private void createMenuFor(Orientation o, boolean preselect) {
        SwitchOrientationAction a = new SwitchOrientationAction();
        a.setOrientation(o);
        // The item label is the orientation's angle followed by a degree sign.
        a.setActionName(String.valueOf(o.toAngle()) + '\u00B0');
        JRadioButtonMenuItem i = new JRadioButtonMenuItem(a);
        i.setSelected(preselect);
        add(i);
        buttonGroup.add(i);

        items.put(o, i);
    }

    public void notifyStateChanged(DeviceStateSpi spi) {
        // Updating enable/disable status for menus.
        SupportedOrientations former = spi.getSupportedOrientations();

        // Each radio item is enabled exactly when the new state supports that orientation.
        for ( Orientation o : Orientation.values()) {
            boolean enabled = former.contains(o);
            items.get(o).setEnabled(enabled);
        }

        // Updating rotation for device (if needed).
        if (!former.contains(currentOrientation)) {
            // If the current orientation is unsupported, tries the clockwise neighbour, then the
            // counterclockwise one, then the opposite orientation, which is used without a further
            // check.
            Orientation toRotate = currentOrientation.rotateClockwise();

            if (!former.contains(toRotate)) {
                toRotate = currentOrientation.rotateCounterclockwise();
            }
            if (!former.contains(toRotate)) {
                // Fall back to the opposite orientation.
                toRotate = currentOrientation.rotateClockwise().rotateClockwise();
            }

            JRadioButtonMenuItem i = items.get(toRotate);
            // Runs the item's action directly with a null event, which the action ignores, so the
            // device, the injected event and currentOrientation all follow; the selection is then
            // updated to match.
            i.getAction().actionPerformed(null);
            buttonGroup.setSelected(i.getModel(), true);
        }
    }

    public void notifyRotationChanged(Orientation o) {
        // Only syncs the radio selection and the field with a rotation that already happened; no
        // device call or event injection is made here.
        if (o != currentOrientation) {
            JRadioButtonMenuItem i = items.get(o);
            buttonGroup.setSelected(i.getModel(), true);
            currentOrientation = o;
        }
    }

    private class SwitchOrientationAction extends Action {
        private Orientation o;

        public void setOrientation(Orientation orientation) {
            this.o = orientation;
        }

        public void actionPerformed(ActionEvent ae) {
            // Device first, then the MIDP rotate event, then currentOrientation, which the step
            // actions and state checks read.
            device.setOrientation(o);
            eventManager.injectRotateEvent(o.toMidpOrientation());
            currentOrientation = o;
        }
    }

    private class ShiftOrientationAction extends Action {
        private boolean clockwise = true;

        public void setClockwise(boolean clockwise) {
            this.clockwise = clockwise;
        }

        public void actionPerformed(ActionEvent ae) {
            // Walks from the current orientation in the chosen direction and stops at the first
            // enabled item, e.g. from NORMAL clockwise with the next item disabled it lands two
            // steps away; a full turn returns to the current item if it is enabled.
            boolean enabled = false;
            Orientation index = currentOrientation;
            int counter = 0;
            do {
                index = clockwise ? index.rotateClockwise() : index.rotateCounterclockwise();
                JRadioButtonMenuItem item = items.get(index);
                enabled = item.isEnabled();

                if (enabled) {
                    item.getAction().actionPerformed(ae);
                    buttonGroup.setSelected(item.getModel(), true);
                }
            } while (!enabled);
        }
    }

}
