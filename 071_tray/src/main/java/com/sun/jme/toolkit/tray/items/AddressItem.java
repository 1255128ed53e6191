/*
 * Adds a tray menu item that opens one shared address dialog. The setters store the collaborators,
 * and start() then builds the AddressDialog from them, sets the item's label and wires a click to
 * showAddressDialog(). Because of this, every setter must be called before start(), and start()
 * must run before the dialog is shown. The IconItem methods place the item in the GENERAL section
 * at relative position 5, always visible and marked as a default item.
 */
package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;
import com.sun.jme.toolkit.tray.TrayIconManager;
import com.sun.jme.toolkit.tray.items.ui.AddressDialog;
import com.sun.jme.toolkit.ui.util.Action;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * This class represents the Menu Item that will display the address dialog
 * from the Tray Icon menu. It implements <code>IconItem</code> because it
 * needs to provide where on the menu it should be.
 *
 */
public class AddressItem extends JMenuItem implements IconItem {
    private DeviceAddressManager addressManager;
    private DetectionProcessNotifier detectionProcessNotifier;
    private TrayIconManager trayIconManager;
    private DeviceManager deviceManager;
    private DeviceStateManager deviceStateManager;
    private Action helpTopicsAction;
    private String persistentStorageFolder;

    /**
     * Created once in start() and reused, so each click reopens the same dialog with whatever
     * state it kept, not a fresh one.
     */
    private AddressDialog addressDialog;
    public void start() {
        setText(ToolkitResources.getString("TRAY.ADDRESSES"));
        // The fields are read only here, so a setter called after start() has no effect on the
        // dialog.
        addressDialog = new AddressDialog(addressManager,
                detectionProcessNotifier, trayIconManager,
                deviceManager, deviceStateManager, helpTopicsAction,
                persistentStorageFolder);
        // The listener calls showAddressDialog() rather than touching the dialog directly, so code
        // that opens the dialog any other way gets the same behaviour.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showAddressDialog();
            }
        });
    }
    public void setDeviceAddressManager(DeviceAddressManager
            addressManager) {
        this.addressManager = addressManager;
    }
    public void setDetectionProcessNotifier(
            DetectionProcessNotifier detectionProcessNotifier) {
        this.detectionProcessNotifier = detectionProcessNotifier;
    }
    public void setTrayIconManager(TrayIconManager trayIconManager) {
        this.trayIconManager = trayIconManager;
    }
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
    public void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }
    public void setHelpTopicsAction(Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }
    public void setPersistentStorageFolder(String persistentStorageFolder) {
        this.persistentStorageFolder = persistentStorageFolder;
    }

    public JMenuItem getMenuItem() {
        return this;
    }
    public boolean isVisible() {
        return true;
    }
    public IconSection getSection() {
        return IconSection.GENERAL;
    }
    public int getPosition() {
        // Only meaningful relative to other items in the GENERAL section, as the IconItem contract
        // states.
        return 5;
    }
    /**
     * Depends on start() having created addressDialog. Calling toFront() after setVisible(true)
     * also raises a dialog that was already open but hidden behind other windows.
     */
    public void showAddressDialog() {
        addressDialog.setVisible(true);
        addressDialog.toFront();
    }

    public boolean isDefault() {
        return true;
    }
}
