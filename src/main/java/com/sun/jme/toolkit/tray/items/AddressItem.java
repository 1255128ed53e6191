package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.comm.SosProxyWrapper;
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
 * Tray menu item that displays the address dialog when clicked.
 */
public class AddressItem extends JMenuItem implements IconItem {

    /**
     * Every field through sosProxyWrapper is handed to the AddressDialog constructor in start(),
     * so each setter must run before start(); later changes never reach the dialog.
     */
    private DeviceAddressManager addressManager;
    private DetectionProcessNotifier detectionProcessNotifier;
    private TrayIconManager trayIconManager;
    private DeviceManager deviceManager;
    private DeviceStateManager deviceStateManager;
    private Action helpTopicsAction;
    private String persistentStorageFolder;
    private AddressDialog addressDialog;
    private SosProxyWrapper sosProxyWrapper;

    /**
     * Create the TaskBar Item for launching the address control dialog.
     */
    public void start() {
        // Setup text
        setText(ToolkitResources.getString("TRAY.ADDRESSES"));

        // Setup Address Dialog
        addressDialog = new AddressDialog(addressManager,
                detectionProcessNotifier, trayIconManager, deviceManager,
                deviceStateManager, helpTopicsAction, persistentStorageFolder,
                sosProxyWrapper);

        // Each call to start() adds another listener and builds a new dialog, so start() is meant
        // to run once per item.
        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking the item and calling showAddressDialog() directly take the same path.
                showAddressDialog();
            }
        });
    }

    /**
     * Stops the address dialog.
     */
    public void stop() {
        // Valid only after start(), since start() creates the dialog; before that addressDialog is
        // null.
        addressDialog.stop();
    }

    /**
     * Like the other setters, this must be called before start() to reach the dialog.
     */
    public void setSosProxyWrapper(SosProxyWrapper sosProxyWrapper) {
        this.sosProxyWrapper = sosProxyWrapper;
    }
    
    /**
     * Set the device address manager for this menu item.
     * 
     * @param addressManager device address manager that will manage the device
     *            addresses.
     */
    public void setDeviceAddressManager(DeviceAddressManager addressManager) {
        this.addressManager = addressManager;
    }

    /**
     * Set the detection process notifier for this menu item.
     * 
     * @param detectionProcessNotifier detection process notifier that
     *            notifies listeners of the detection process status.
     */
    public void setDetectionProcessNotifier(
            DetectionProcessNotifier detectionProcessNotifier) {
        this.detectionProcessNotifier = detectionProcessNotifier;
    }

    /**
     * Set the tray icon manager.
     * 
     * @param trayIconManager tray icon manager passed to the address dialog.
     */
    public void setTrayIconManager(TrayIconManager trayIconManager) {
        this.trayIconManager = trayIconManager;
    }

    /**
     * Set the device manager.
     * 
     * @param deviceManager device manager to manage and notify listeners of
     *            devices to.
     */
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Set the device state manager.
     * 
     * @param deviceStateManager device state manager to notify of states to.
     */
    public void setDeviceStateManager(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
    }

    /**
     * Set the action that is executed when the user navigates to the
     * help topics via the dialog.
     * 
     * @param helpTopicsAction The helpTopicsAction to set.
     */
    public void setHelpTopicsAction(Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }

    /**
     * Set the persistent storage folder for this menu item.
     * 
     * @param persistentStorageFolder persistent storage folder passed to the
     *            address dialog.
     */
    public void setPersistentStorageFolder(String persistentStorageFolder) {
        this.persistentStorageFolder = persistentStorageFolder;
    }
    
    /**
     * Get this menu item so it can be inserted into the tray menu.
     * 
     * @return this menu item.
     */
    @Override
    public JMenuItem getMenuItem() {
        return this;
    }

    /**
     * Verifies whether this menu item is visible.
     * 
     * @return always true.
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Returns the icon section that this menu item is applied to.
     * 
     * @return icon section.
     */
    @Override
    public IconSection getSection() {
        return IconSection.GENERAL;
    }

    /**
     * Returns the position of the menu item.
     * 
     * @return position of the menu item.
     */
    @Override
    public int getPosition() {
        return 5;
    }

    /**
     * Requires start() to have run first, because the dialog is created there; the same dialog
     * instance is reused on every call.
     */
    public void showAddressDialog() {
        addressDialog.setVisible(true);
        // setVisible alone may leave an already open dialog hidden behind other windows, so it is
        // also raised to the front.
        addressDialog.toFront();
    }

    /**
     * Checks to see if this menu item is the default menu item.
     * 
     * @return always true.
     */
    @Override
    public boolean isDefault() {
        return true;
    }
}
