package com.sun.jme.toolkit.tray.registereddevices;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;
import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Registered Devices menu item
 * this menu item is responsible for showing the Registered Devices dialog
 */
public class RegisteredDevicesItem extends JMenuItem implements IconItem {
    /**
     * These collaborators are read only when the dialog is first created, so they must be set
     * before the first click. Changes made after that do not reach the existing dialog.
     */
    private ObjectServer objectServer;
    private DeviceManager deviceManager;
    private DeviceStateManager deviceStateManager;

    private RegisteredDevicesDialog registeredDevicesDialog;
    /**
     * Stays 0 until setItemPosition is called.
     */
    private int itemPosition;

    public void setObjectServer(final ObjectServer objectServer) {
        this.objectServer = objectServer;
    }

    public void setDeviceManager(final DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setDeviceStateManager(final DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    public void setItemPosition(final int itemPosition) {
        this.itemPosition = itemPosition;
    }

    /**
     * Each call adds another listener, so calling start twice would open the dialog twice per
     * click.
     */
    public void start() {
        this.setText(ToolkitResources.getString("TRAY.REGISTERED_DEVICES"));
        this.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                showRegisteredDevicesDialog();
            }
        });
    }

    /**
     * Returns the <code>JMenuItem</code> associated with the icon item
     *
     * @return the <code>JMenuItem</code> associated with the icon item
     */
    public JMenuItem getMenuItem() {
        return this;
    }

    /**
     * Indicates whether the icon item is visible
     *
     * @return <code>true</code> if the menu item is visible, <code>false</code> otherwise
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * Returns the section to which the menu item should belong
     *
     * @return the section to which the menu item should belong
     */
    public IconSection getSection() {
        return IconSection.GENERAL;
    }

    /**
     * Returns the number indicating the sorting order of the item
     *
     * @return the number indicating the sorting order of the item
     */
    public int getPosition() {
        return itemPosition;
    }

    /**
     * Indicates whether the icon item is the default one
     *
     * @return <code>true</code> if the item is default, <code>false</code> otherwise
     */
    public boolean isDefault() {
        return false;
    }

    /**
     * The dialog and its mediator are created once, on first use; later calls reuse the same
     * dialog.
     */
    private void showRegisteredDevicesDialog() {
        if (registeredDevicesDialog == null) {
            registeredDevicesDialog = new RegisteredDevicesDialog();
            new RegisteredDevicesMediator(registeredDevicesDialog, objectServer, deviceManager, deviceStateManager);
        }
        registeredDevicesDialog.setVisible(true);
        // Brings forward a dialog that was already open behind other windows.
        registeredDevicesDialog.toFront();
    }

}
