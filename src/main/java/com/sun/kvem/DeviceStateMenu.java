/*
 * Builds a menu with one radio item per device state, preselecting the device's initial state,
 * plus a separate item that advances to the next state. Each state item carries its own action
 * configured with the device, the state and the event manager. The advance item asks the device
 * for the next state, injects a switch-state event with that state's index and moves the radio
 * selection to it. setDevice and setEventManager must be called before create.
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

public class DeviceStateMenu extends Menu {

    private EMDevice device;
    private ButtonGroup buttonGroup;
    private EventManagerSpi eventManager;
    private Map<EMDeviceState, JRadioButtonMenuItem> items;
    private String switchStateText = "Switch state";
    private String switchStateAccelerator = "F11";

    public void setDevice(EMDevice d) {
        this.device = d;
    }

    public void setEventManager(EventManagerSpi e) {
        this.eventManager = e;
    }

    public void setSwitchStateAccelerator(String a) {
        switchStateAccelerator = a;
    }

    public void setSwitchStateText(String s) {
        switchStateText = s;
    }

    public void create() {
        items = new HashMap<EMDeviceState, JRadioButtonMenuItem>();
        buttonGroup = new ButtonGroup();
        EMDeviceState initialState = device.getInitialState();

        // The preselected item is found by reference equality with the device's initial state.
        for (EMDeviceState state : device.deviceStates) {
            createMenuFor(state, initialState == state);
        }

        add(new JPopupMenu.Separator());

        NextDeviceStateAction action = new NextDeviceStateAction();
        action.setActionName(switchStateText);
        action.setAccelerator(switchStateAccelerator);
        JMenuItem item = new JMenuItem();
        item.setAction(action);
        add(item);
    }

    private void createMenuFor(EMDeviceState state, boolean preselect) {
        SwitchDeviceStateAction a = new SwitchDeviceStateAction();
        a.setDevice(device);
        a.setState(state);
        // The event manager is copied into each action now, so a later setEventManager does not
        // reach these items.
        a.setEventManager(eventManager);
        a.setActionName(state.getName());
        JRadioButtonMenuItem i = new JRadioButtonMenuItem(a);
        i.setSelected(preselect);
        add(i);
        buttonGroup.add(i);

        items.put(state, i);
    }

    private class NextDeviceStateAction extends Action {
        public void actionPerformed(ActionEvent ae) {
            EMDeviceState state = device.nextDeviceState();
            // The event carries the state's index as the device reports it, not the state object;
            // the matching radio item is then selected so the menu shows the new state.
            eventManager.injectSwitchStateEvent(device.getDeviceStateIndex(state));
            JRadioButtonMenuItem i = items.get(state);
            buttonGroup.setSelected(i.getModel(), true);
        }
    }
}
