/*
 * Keeps a Swing dialog's device list and its properties pane in step with a device registry and a
 * device state manager. The constructor copies the current registrations and their states while
 * holding each manager's lock, and registers itself as a listener inside that same locked block.
 * Registration and state callbacks are re-posted to the Swing event thread, change the list model
 * under this object's lock, and then call checkSelectedDevice. That method makes sure a row is
 * selected and shows its properties panel, which is built from the device adapter's properties and
 * cached per device id.
 */
package com.sun.jme.toolkit.tray.registereddevices;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.api.DeviceProperties;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RegisteredDevicesMediator implements ListSelectionListener, DeviceRegistrationListener, DeviceStateListener {
    private static final Logger LOGGER = Logger.getLogger(RegisteredDevicesMediator.class.getName());

    /**
     * Key looked up in a registration's properties; the status row is added only when this key has
     * a value.
     */
    private static final String DEVICE_ADDR = "DEVICE_ADDR";

    private RegisteredDevicesDialog dialog;

    private ObjectServer objectServer;
    private DeviceManager deviceManager;
    private DeviceStateManager deviceStateManager;

    private JList devicesList;
    private DevicesListModel devicesListModel;

    /**
     * Cache of built panels keyed by device id; stateChanged drops a device's entry so its next
     * display rebuilds the panel with the new status.
     */
    private Map<Integer, JPanel> propertiesPanels = new HashMap<Integer, JPanel>();
    /**
     * Shown whenever no row is selected and the list is empty.
     */
    private JPanel emptyPanel = new JPanel();

    public RegisteredDevicesMediator(RegisteredDevicesDialog dialog, ObjectServer objectServer, DeviceManager deviceManager, DeviceStateManager deviceStateManager) {
        this.dialog = dialog;
        this.objectServer = objectServer;
        this.deviceManager = deviceManager;
        this.deviceStateManager = deviceStateManager;

        devicesList = dialog.getDevicesList();
        devicesList.addListSelectionListener(this);

        // The Swing-thread callbacks lock this same object, so none of them can reach
        // devicesListModel before it is created and installed below.
        synchronized (this) {
            // We have to be sure that no events from DeviceManager and DeviceStateManager will be delivered while we are
            // obtaining all necessary information from both sources.

            List<RegistrationData> devices;
            Map<Integer, DeviceState> deviceStates;

            synchronized (deviceManager) {
                devices = new ArrayList<RegistrationData>();
                // The returned array is copied into a list that the list model is built from.
                RegistrationData[] registeredDevices = deviceManager.getDeviceRegistrations();
                for (RegistrationData device : registeredDevices) {
                    devices.add(device);
                }
                deviceManager.addDeviceRegistrationListener(this);
            }
            synchronized (deviceStateManager) {
                deviceStates = new HashMap<Integer, DeviceState>();
                for (RegistrationData device: devices) {
                    // States are read after the registrations, one lookup per registered id, so
                    // the state map has exactly the ids of the copied list.
                    deviceStates.put(device.getId(), deviceStateManager.getDeviceState(device.getId()));
                }
                deviceStateManager.addDeviceStateListener(this);
            }

            // Create devices list model
            devicesListModel = new DevicesListModel(devices, deviceStates);
            dialog.getDevicesList().setModel(devicesListModel);
        }

        // Check whether there is a selected device in the list
        checkSelectedDevice();
    }

    // ListSelectionListener methods

    public synchronized void valueChanged(ListSelectionEvent e) {
        // Also runs when checkSelectedDevice itself calls setSelectedIndex(0): that call fires
        // this listener on the same thread, the reentrant lock lets it through, and the nested
        // call sees index 0 and shows that panel, after which the outer call shows the same cached
        // panel again.
        checkSelectedDevice();
    }

    // DeviceRegistrationListener methods

    public void deviceRegistered(final int deviceId) {
        // Only the id is carried into the deferred task; the registration and state are read again
        // when it runs on the event thread, because they may have changed in between.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (RegisteredDevicesMediator.this) {
                    RegistrationData deviceRegData = deviceManager.getDeviceRegistration(deviceId);
                    DeviceState deviceState = deviceStateManager.getDeviceState(deviceId);
                    // A device released before this runs is no longer listed.
                    if (deviceRegData != null) {
                        devicesListModel.addDevice(deviceRegData, deviceState);
                    }
                    checkSelectedDevice();
                }
            }
        });
    }

    /**
     * After the row is removed, checkSelectedDevice refreshes the pane from whatever is now
     * selected, falling back to the first row or to the empty panel.
     */
    public void deviceUnregistered(final int deviceId) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (RegisteredDevicesMediator.this) {
                    devicesListModel.removeDevice(deviceId);
                    checkSelectedDevice();
                }
            }
        });
    }

    // DeviceStateListener methods

    public void stateChanged(final int deviceId, DeviceState oldState, final DeviceState newState) {
        // The model row is updated before the cached panel is dropped, because a rebuilt panel
        // reads its status from the model. The cache entry is dropped even when the device is no
        // longer registered.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (RegisteredDevicesMediator.this) {
                    RegistrationData svcData = deviceManager.getDeviceRegistration(deviceId);
                    // A device released before this runs is no longer listed.
                    if (svcData != null) {
                        devicesListModel.updateDeviceState(svcData, newState);
                    }
                    // Remove old properties view
                    if (propertiesPanels.containsKey(deviceId)) {
                        propertiesPanels.remove(deviceId);
                    }
                    checkSelectedDevice();
                }
            }
        });
    }

    // Private methods

    private void checkSelectedDevice() {
        // Example: with an empty model the index is -1 and the size is 0, so no row is selected
        // and emptyPanel is shown; with three rows and none selected, row 0 is selected and shown.
        int selectedIndex = devicesList.getSelectedIndex();
        if (selectedIndex == -1 && devicesListModel.getSize() > 0) {
            // Select the first device
            selectedIndex = 0;
            devicesList.setSelectedIndex(selectedIndex);
        }
        if (selectedIndex != -1) {
            RegistrationData svcInfo = devicesListModel.getDeviceData(selectedIndex);
            dialog.setPropertiesPanel(getPropertiesPanelForDevice(svcInfo));
        } else {
            dialog.setPropertiesPanel(emptyPanel);
        }
    }

    /**
     * A panel whose build threw part way is cached like any other and reused until stateChanged
     * removes it.
     */
    private JPanel getPropertiesPanelForDevice(RegistrationData device) {
        if (propertiesPanels.containsKey(device.getId())) {
            return propertiesPanels.get(device.getId());
        } else {
            JPanel propertiesPanel = createPropertiesPanelForDevice(device);
            propertiesPanels.put(device.getId(), propertiesPanel);
            return propertiesPanel;
        }
    }

    private JPanel createPropertiesPanelForDevice(RegistrationData device) {
        // Two-column grid: bold names in column 0, read-only values in column 1.
        JPanel retval = new JPanel(new GridBagLayout());

        // With gridy RELATIVE each component goes below the last one added in its own column, so
        // names and values stay on the same rows only because every label added below is followed
        // by exactly one value.
        GridBagConstraints labelConstrs = new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0);

        // weightx 1 gives the value column all extra width, and HORIZONTAL fill stretches the
        // fields across it.
        GridBagConstraints valueLabelConstrs = new GridBagConstraints(
                1, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0);

        // weighty 1 and BOTH fill let the last row, the API list, take all remaining height.
        GridBagConstraints arrayValueLabelConstrs = new GridBagConstraints(
                1, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0);

        try {
            // The adapter is found on the object server by the registration's adapter reference. A
            // failed lookup or cast throws into the catch below, which leaves the panel empty.
            DeviceProperties deviceProperties = ((DeviceAdapter)objectServer.findLocalObject(device.getAdapter())).getDeviceProperties(device.getId());

            Color panelBackground = retval.getBackground();

            // The name and description of the device
            retval.add(createLabel(DevicePropertiesHelper.NAME), labelConstrs);
            retval.add(createPropertyTextField(device.getName(), panelBackground), valueLabelConstrs);

            retval.add(createLabel(DevicePropertiesHelper.DESCRIPTION), labelConstrs);
            retval.add(createPropertyTextField(deviceProperties.getDescription(), panelBackground), valueLabelConstrs);

            // Device status, shown only for devices with an address
            String deviceAddress = (String) device.getProperty(DEVICE_ADDR);
            if (deviceAddress != null) {
                // Status comes from the list model rather than the state manager, so it matches
                // what the list row shows.
                DeviceState deviceState = devicesListModel.getDeviceState(device.getId());
                JTextField statusField = null;
                if (deviceState == DeviceState.UNAVAILABLE) {
                    statusField = createPropertyTextField(DevicePropertiesHelper.UNAVAILABLE, panelBackground);
                } else if (deviceState == DeviceState.AVAILABLE) {
                    statusField = createPropertyTextField(DevicePropertiesHelper.AVAILABLE, panelBackground);
                } else if (deviceState == DeviceState.CONNECTED){
                    statusField = createPropertyTextField(DevicePropertiesHelper.CONNECTED, panelBackground);
                } else {
                    // This exception is caught below, so the panel keeps only the name and
                    // description rows already added.
                    throw new IllegalArgumentException("Illegal DeviceState: " + deviceState);
                }
                retval.add(createLabel(DevicePropertiesHelper.STATUS), labelConstrs);
                retval.add(statusField, valueLabelConstrs);
            }

            // Configuration
            retval.add(createLabel(DevicePropertiesHelper.CONFIGURATION), labelConstrs);
            retval.add(createPropertyTextField(deviceProperties.getConfiguration(), panelBackground), valueLabelConstrs);

            // Profile
            retval.add(createLabel(DevicePropertiesHelper.PROFILE), labelConstrs);
            retval.add(createPropertyTextField(deviceProperties.getProfile(), panelBackground), valueLabelConstrs);

            // Screen dimensions
            final boolean dualScreen = deviceProperties.isSecondaryScreenSupported();
            // Labels differ only in wording: with a secondary screen the first pair is named as
            // the primary screen's.
            final String screenWidthName = (dualScreen) ? DevicePropertiesHelper.PRIMARY_SCREEN_WIDTH : DevicePropertiesHelper.SCREEN_WIDTH;
            final String screenHeightName = (dualScreen) ? DevicePropertiesHelper.PRIMARY_SCREEN_HEIGHT : DevicePropertiesHelper.SCREEN_HEIGHT;
            String deviceScreenWidthVal = deviceProperties.getScreenWidth();
            // A null width or height omits that row rather than showing an empty value.
            if (deviceScreenWidthVal != null) {
                retval.add(createLabel(screenWidthName), labelConstrs);
                retval.add(createPropertyTextField(deviceScreenWidthVal, panelBackground), valueLabelConstrs);
            }
            String deviceScreenHeightVal = deviceProperties.getScreenHeight();
            if (deviceScreenHeightVal != null) {
                retval.add(createLabel(screenHeightName), labelConstrs);
                retval.add(createPropertyTextField(deviceScreenHeightVal, panelBackground), valueLabelConstrs);
            }
            if (dualScreen) {
                String deviceSecondaryScreenWidthVal = deviceProperties.getSecondaryScreenWidth();
                if (deviceSecondaryScreenWidthVal != null) {
                    retval.add(createLabel(DevicePropertiesHelper.SECONDARY_SCREEN_WIDTH), labelConstrs);
                    retval.add(createPropertyTextField(deviceSecondaryScreenWidthVal, panelBackground), valueLabelConstrs);
                }
                String deviceSecondaryScreenHeightVal = deviceProperties.getSecondaryScreenHeight();
                if (deviceSecondaryScreenHeightVal != null) {
                    retval.add(createLabel(DevicePropertiesHelper.SECONDARY_SCREEN_HEIGHT), labelConstrs);
                    retval.add(createPropertyTextField(deviceSecondaryScreenHeightVal, panelBackground), valueLabelConstrs);
                }
            }

            // These flags can be null, meaning unknown, and the row is then left out.
            if (deviceProperties.isColor() != null) {
                retval.add(createLabel(DevicePropertiesHelper.COLOR_SCREEN), labelConstrs);
                retval.add(createPropertyTextField(DevicePropertiesHelper.parseBoolean(deviceProperties.isColor()), panelBackground), valueLabelConstrs);
            }

            if (deviceProperties.isTouch() != null) {
                retval.add(createLabel(DevicePropertiesHelper.TOUCH_SCREEN), labelConstrs);
                retval.add(createPropertyTextField(DevicePropertiesHelper.parseBoolean(deviceProperties.isTouch()), panelBackground), valueLabelConstrs);
            }

            String diamondBitDepth = deviceProperties.getBitDepth();
            if (diamondBitDepth != null) {
                retval.add(createLabel(DevicePropertiesHelper.SCREEN_DEPTH), labelConstrs);
                // The raw depth is substituted into the BIT_DEPTH message pattern.
                retval.add(createPropertyTextField(MessageFormat.format(DevicePropertiesHelper.BIT_DEPTH, diamondBitDepth), panelBackground), valueLabelConstrs);
            }

            String securityDomains = deviceProperties.getSecurityDomains();
            // A blank value, such as all spaces, is skipped just like a null one.
            if (securityDomains != null && !securityDomains.trim().isEmpty()) {
                retval.add(createLabel(DevicePropertiesHelper.SECURITY_DOMAINS), labelConstrs);
                retval.add(createPropertyTextField(DevicePropertiesHelper.getSecurityDomainsDisplayValue(securityDomains), panelBackground), valueLabelConstrs);
            }

            retval.add(createLabel(DevicePropertiesHelper.ARGUMENTS), labelConstrs);
            // Unlike the optional rows above, the arguments row is always added.
            retval.add(createPropertyTextField(DevicePropertiesHelper.array2String(deviceProperties.getArguments()), panelBackground), valueLabelConstrs);

            // Supported APIs
            retval.add(createLabel(DevicePropertiesHelper.SUPPORTED_APIS), labelConstrs);
            String[] deviceApis = deviceProperties.getApis();
            // A null API array is shown as an empty list instead of failing the whole panel.
            if (deviceApis == null) {
                deviceApis = new String [0];
            }
            JTextArea textArea = createPropertyTextArea(DevicePropertiesHelper.list2String(DevicePropertiesHelper.extractApis(Arrays.asList(deviceApis))), panelBackground);
            JScrollPane scrollPane = new JScrollPane(textArea);
            // The scroll pane's default border is removed so the list looks like the borderless
            // fields above it.
            scrollPane.setBorder(null);
            retval.add(scrollPane, arrayValueLabelConstrs);


        } catch (Exception e) {
            // The partly built panel is still returned and cached, so the rows added before the
            // failure stay visible.
            LOGGER.log(Level.ERROR, "Cannot obtain device properties", e);
        }

        return retval;
    }

    private JLabel createLabel(String text) {
        final JLabel l = new JLabel(text);
        Font f = l.getFont();
        // Derived from the label's own font, so only the weight changes.
        l.setFont(f.deriveFont(Font.BOLD));
        return l;
    }

    private JTextField createPropertyTextField(String text, Color background) {
        // Read-only, borderless and painted in the panel background, so it reads like a label
        // while its text can still be selected and copied.
        JTextField f = new JTextField(text);
        f.setEditable(false);
        f.setBackground(background);
        f.setBorder(BorderFactory.createEmptyBorder());
        return f;
    }

    private JTextArea createPropertyTextArea(String text, Color background) {
        // Hack to make JTextArea have no preferred width
        JTextArea retval = new JTextArea(text) {
            // A preferred width of 0 keeps long API lists from widening the dialog; line wrapping
            // then fits the text to the width the grid gives it, while the height is kept.
            public Dimension getPreferredScrollableViewportSize() {
                final Dimension oldDim = super.getPreferredScrollableViewportSize();
                return new Dimension(0, oldDim.height);
            }
        };
        retval.setEditable(false);
        retval.setLineWrap(true);
        retval.setWrapStyleWord(true);
        retval.setBackground(background);
        retval.setBorder(null);
        // Uses a text field's font so the API list matches the single-line values above it.
        retval.setFont(new JTextField().getFont());

        return retval;
    }
}
