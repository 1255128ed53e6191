/*
 * Presents the device addresses known to an address manager in a two-column table of address and
 * connection status, sorted by the numeric value of the address. Add opens an input dialog whose
 * typed-address history is kept in an XML file under the given storage folder. The chosen address
 * goes to the manager together with a one-shot listener that shows a tray message if detection of
 * that address fails. Remove hands the selected addresses to the manager on a background thread.
 * The table model listens to the address manager, the device registry and device states, and
 * applies every change on the Swing event thread, where it keeps its address list sorted for
 * binary search.
 */
package com.sun.jme.toolkit.tray.items.ui;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessListener;
import com.sun.jme.toolkit.devicedetection.api.DetectionProcessNotifier;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressManager;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;
import com.sun.jme.toolkit.devicedetection.api.VerbosityLevel;
import com.sun.jme.toolkit.tray.TrayIconManager;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

public class AddressDialog extends JDialog {

    /**
     * Preferred size in pixels of the scroll pane around the table; the dialog is packed around it
     * and cannot be resized.
     */
    private static final int TABLE_SCROLLPANE_WIDTH = 300;
    private static final int TABLE_SCROLLPANE_HEIGHT = 175;
    /**
     * Registration property that holds a device's address; both the model's initial scan and
     * checkDevice read it.
     */
    private static final String DEVICE_ADDR_KEY = "DEVICE_ADDR";

    private static final String CONNECTING_STATUS =
            ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.STATUS.CONNECTING");
    private static final String CONNECTED_STATUS =
            ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.STATUS.CONNECTED");

    /**
     * File name of the input history, resolved inside the storage folder given to the constructor.
     */
    private static final String ADDRESSES_HISTORY_FILE = "addresses_history.xml";

    private static final Logger LOGGER = Logger.getLogger(AddressDialog.class);

    private static final Comparator<DeviceAddress> addressComparator = new Comparator<DeviceAddress>() {
        private Long toNumeric(DeviceAddress address){
            Scanner scanner = new Scanner(address.toString()).useDelimiter("\\.");
            return (scanner.nextLong() << 24) + (scanner.nextLong() << 16) + (scanner.nextLong() << 8) + scanner.nextLong();
        }

        public int compare(DeviceAddress first, DeviceAddress second) {
            return toNumeric(first).compareTo(toNumeric(second));
        }
    };

    private final DeviceAddressManager addressManager;
    private final DetectionProcessNotifier detectionProcessNotifier;
    private final TrayIconManager trayIconManager;

    private JButton removeButton;
    private AddressTableModel addressTableModel;
    private JTable addressTable;

    private File storageFile;
    /**
     * History of typed addresses, handed to each InputAddressDialog and taken back afterwards; it
     * stays empty when no history file exists or loading fails.
     */
    private List<String> inputAddressDialogHistory = new ArrayList<String>(0);
    /**
     * Text left in the input field last time, offered again when the input dialog next opens; it
     * is not written to the file.
     */
    private String inputAddressDialogEnteredAddress = "";

    public AddressDialog(
            DeviceAddressManager addressManager,
            DetectionProcessNotifier detectionProcessNotifier,
            TrayIconManager trayIconManager,
            DeviceManager deviceManager,
            DeviceStateManager deviceStateManager,
            Action inputAddressDialogHelpAction,
            String storageFolder) {

        // No owner frame, so the dialog is a standalone window.
        super((Frame)null);

        this.addressManager = addressManager;
        this.detectionProcessNotifier = detectionProcessNotifier;
        this.trayIconManager = trayIconManager;

        // The history is loaded before any input dialog can open, and the model must exist before
        // initComponents builds the table on it.
        storageFile = new File(storageFolder, ADDRESSES_HISTORY_FILE);
        loadAddressesHistory();

        addressTableModel = new AddressTableModel(deviceManager, deviceStateManager);
        initComponents(inputAddressDialogHelpAction);

        // Runs after initComponents has packed the dialog, so the packed size is used to center it
        // on the screen.
        setLocationRelativeTo(null);
    }

    private void initComponents(Action inputAddressDialogHelpAction) {
        // CHECKSTYLE:OFF
        AddressTableCellRenderer tableRenderer = new AddressTableCellRenderer();
        // One shared renderer serves every cell, and tableChanged keeps a sensible selection after
        // inserts and deletes. The delete branch uses removeButton, which is assigned further down
        // in this method.
        addressTable = new JTable(addressTableModel) {
            public TableCellRenderer getCellRenderer(int row, int column) {
                return tableRenderer;
            }
            public void tableChanged(TableModelEvent e) {
            	// On a delete the view index must be read before super.tableChanged, because after
            	// that the sorter has dropped the row and the deleted model index can no longer be
            	// mapped to the view.
            	int prevRow = -1;
                if (e.getType() == TableModelEvent.DELETE) {
                    // save row index before the row comes to deletion
                	prevRow = getRowSorter().convertRowIndexToView(e.getFirstRow());
                }
                super.tableChanged(e);
                // Model events carry model indices, so the inserted row is mapped to its sorted
                // view position before it is selected.
                if (e.getType() == TableModelEvent.INSERT) {
                    // select inserted row
                    int row = getRowSorter().convertRowIndexToView(e.getFirstRow());
                    setRowSelectionInterval(row, row);
                } else if (e.getType() == TableModelEvent.DELETE) {
                	// Keeps the selection at the same view position, so the row that moved up is
                	// selected. If the last row was deleted, the new last row is selected instead:
                	// with rows 0..2, deleting row 2 leaves two rows, prevRow 2 equals the count,
                	// so row 1 is selected. With no rows left nothing is selected.
                	if (prevRow >= 0 && prevRow < getRowCount()) {
	                	setRowSelectionInterval(prevRow, prevRow);
		                // set focus to Remove button
		                removeButton.requestFocusInWindow();
		            }  else if (prevRow == getRowCount() && getRowCount() > 0)  {
		            	setRowSelectionInterval(getRowCount()-1, getRowCount()-1);
		                // set focus to Remove button
		                removeButton.requestFocusInWindow();
		            }
                }
            };
        };
        addressTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each selection change enables or disables Remove and re-sorts the view.
        addressTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                addressesChanged();
            }
        });
        addressTable.setAutoCreateColumnsFromModel(true);
        addressTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // stylize
        addressTable.setShowGrid(false);
        addressTable.setRowHeight(addressTable.getRowHeight() + 1);
        addressTable.setShowVerticalLines(true);
        addressTable.setIntercellSpacing(new Dimension(1, 0));
        addressTable.getTableHeader().setReorderingAllowed(false);
        // sort rows by numeric address value
        TableRowSorter<AddressTableModel> sorter = new TableRowSorter<AddressTableModel>(addressTableModel);
        // Column 0 holds DeviceAddress objects, so it is sorted numerically with addressComparator
        // instead of the sorter's default order.
        sorter.setComparator(0, addressComparator);
        addressTable.setRowSorter(sorter);
        if (addressTable.getModel().getColumnCount() > 0) {
            // Starts in ascending order on the address column; the check holds because the model
            // always reports two columns.
            addressTable.getRowSorter().toggleSortOrder(0);
        }

        JButton addButton = new JButton();
        removeButton = new JButton();
        JButton closeButton = new JButton();
        JButton helpButton = new JButton();

        ToolkitResources.setLocalizedText(addButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.ADD"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                addAddress();
            }
        });
        ToolkitResources.setLocalizedText(removeButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.REMOVE"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                removeSelectedAddresses();
            }
        });

        ToolkitResources.setLocalizedText(closeButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.CLOSE"));
        AbstractAction okAction = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        };
        closeButton.addActionListener(okAction);

        ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.HELP"));
        helpButton.addActionListener(inputAddressDialogHelpAction);

        // ensure buttons are of the same width as the longest button
        JButton[] buttons = new JButton[] { addButton, removeButton, closeButton, helpButton };
        // Equalizes the buttons: if the widest preferred width is 90 and another button wants 60,
        // all four get 90 as both minimum and preferred width, with their heights unchanged.
        int maxWidth = -1;
        for (JButton button : buttons) {
            maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
        }
        for (JButton button : buttons) {
            button.setMinimumSize(new Dimension(maxWidth, button.getPreferredSize().height));
            button.setPreferredSize(new Dimension(maxWidth, button.getPreferredSize().height));
        }

        // initGridbagLayout
        JScrollPane addressesScrollPane = new JScrollPane(addressTable);
        addressesScrollPane.setPreferredSize(new Dimension(TABLE_SCROLLPANE_WIDTH, TABLE_SCROLLPANE_HEIGHT));

        JPanel contentsPanel = new JPanel(new GridBagLayout());
        // Row 0 holds the title and row 1 the table, both spanning all five columns; only the
        // table has weights, so it takes any extra space. Row 2 holds the buttons, and the glue in
        // column 2 with weightx 1 pushes Close and Help to the right edge.
        contentsPanel.add(
                new JLabel(ToolkitResources.getString("TRAY.ADDRESSES.LIST.TITLE")),
                new GridBagConstraints(0, 0, 5, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        contentsPanel.add(addressesScrollPane, new GridBagConstraints(0, 1, 5, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        contentsPanel.add(addButton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        contentsPanel.add(removeButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        contentsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        contentsPanel.add(closeButton, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        contentsPanel.add(helpButton, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        setTitle(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TITLE"));
        setResizable(false);
        setContentPane(contentsPanel);
        // Closing the window does not dispose the dialog; the window listener routes the close to
        // okAction, which only hides it, so the same instance and its table work again when shown.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                okAction.actionPerformed(null);
            }
        });
        // associate F1 and Esc keys with actions
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        // F1 and Esc are bound on the root pane for any focused descendant; each action object
        // also serves as its own key linking the input map to the action map.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, inputAddressDialogHelpAction);
        getRootPane().getActionMap().put(inputAddressDialogHelpAction, inputAddressDialogHelpAction);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, okAction);
        getRootPane().getActionMap().put(okAction, okAction);

        pack();

        // Sets the starting state of Remove: nothing is selected yet, so it starts disabled.
        addressesChanged();
    }

    private void addAddress() {
        final String addressString = getAddress();
        // Null means the input dialog accepted no address, so nothing is added.
        if (addressString == null) {
            return;
        }
        final DeviceIpAddress address = new DeviceIpAddress(addressString);
        // The listener is registered before the address goes to the manager, so it is already in
        // place for detection notifications that follow the addition.
        final AddressDetectionListener listener = new AddressDetectionListener(address);
        detectionProcessNotifier.addDetectionProcessListener(listener);
        addressManager.addDeviceAddress(address);
    }

    private String getAddress() {
        InputAddressDialog inputAddressDialog =
                new InputAddressDialog(this, inputAddressDialogHistory, inputAddressDialogEnteredAddress);
        // The input dialog gets the live list of table addresses along with the previous history
        // and the leftover text.
        String address = inputAddressDialog.getAddress(addressTableModel.getAddresses());

        // History and leftover text are taken back and the history file is rewritten on every use,
        // even when null is returned.
        inputAddressDialogHistory = inputAddressDialog.getAddressesHistory();
        inputAddressDialogEnteredAddress = inputAddressDialog.getCurrentEnteredAddress();
        storeAddressesHistory();
        inputAddressDialog.dispose();
        return address;
    }

    private void removeSelectedAddresses() {
        int[] viewIndices = addressTable.getSelectedRows();
        // Selected rows are view indices, and the sorter may order them differently from the
        // model, so each is mapped to its model index before removal.
        int[] modelIndices = new int[viewIndices.length];
        for (int i = 0; i < viewIndices.length; i++) {
            modelIndices[i] = addressTable.convertRowIndexToModel(viewIndices[i]);
        }
        // Removal runs asynchronously; a row disappears only when the manager later reports the
        // address removed with no references left.
        addressTableModel.removeItems(modelIndices);
        addressesChanged();
    }

    private void addressesChanged() {
        if (addressTable.getSelectedRows().length > 0) {
            removeButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
        }
        // Forces a full re-sort of the view on every call.
        RowSorter<?> sorter = addressTable.getRowSorter();
        if (sorter instanceof TableRowSorter) {
            ((TableRowSorter<?>)sorter).sort();
        }
    }

    private void storeAddressesHistory() {

        XMLEncoder encoder = null;
        // CHECKSTYLE:OFF
        try {
            // Creates the storage folder when needed so the first save can succeed.
            File parentFile = storageFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // Any failure while writing is only logged. The close below runs afterwards, and it is
            // the close that flushes the buffered XML to disk.
            encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(storageFile)));
            encoder.writeObject(inputAddressDialogHistory);
        } catch (Throwable t) {
            LOGGER.error("Failed to update " + storageFile + "!", t);
        }
        // CHECKSTYLE:ON
        if (encoder != null) {
            encoder.close();
        }
    }

    private void loadAddressesHistory() {
        XMLDecoder decoder = null;
        // CHECKSTYLE:OFF
        try {
            // With no file, the history stays the empty list from the field initializer.
            if (!storageFile.exists()) {
                // it is ok - history has never been stored
                return;
            }
            // Classes named in the file are resolved through the class loader of the current
            // history list's class.
            decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(storageFile)), null, null,
                    inputAddressDialogHistory.getClass().getClassLoader());
            // A file whose top object is not a List fails the cast and is logged as corrupted,
            // leaving the previous history in place.
            inputAddressDialogHistory = (List<String>)decoder.readObject();
        } catch (Throwable t) {
            LOGGER.error("File " + storageFile + " is corrupted!", t);
        }
        // CHECKSTYLE:ON
        if (decoder != null) {
            decoder.close();
        }
    }

    /**
     * Watches detection runs on behalf of one added address and shows a tray message if detection
     * of that address fails. It unregisters itself after that failure or at the end of a run it
     * saw start.
     */
    private class AddressDetectionListener implements DetectionProcessListener {

        private final DeviceAddress address;
        /**
         * Set by start notifications and read by later callbacks; volatile so a value written by
         * one notifying thread is seen by another.
         */
        private volatile boolean detectionStarted = false;

        public AddressDetectionListener(DeviceAddress address) {
            this.address = address;
        }

        public void notifyDetectionStarted() {
            detectionStarted = true;
        }

        public void notifyDetectionFinished() {
            // CHECKSTYLE:OFF
            if (detectionStarted) {
                detectionProcessNotifier.removeDetectionProcessListener(this);
            }
        }

        public void reportSuccess(DeviceAddress deviceAddress, VerbosityLevel level, String title, String message) {
        }

        public void reportFailure(DeviceAddress deviceAddress, VerbosityLevel level, String title, String message) {
            // Failures for other addresses, or before a run has started, are ignored. The first
            // matching failure in a started run shows one tray message, then the flag is cleared
            // and the listener unregisters.
            if (detectionStarted && address.equals(deviceAddress)) {

                // CHECKSTYLE:OFF
                trayIconManager.showMessage(
                            ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.DETECTION_FAILED.TITLE"),
                            MessageFormat.format(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.DETECTION_FAILED.MESSAGE"), deviceAddress));
                // CHECKSTYLE:ON
                detectionStarted = false;
                detectionProcessNotifier.removeDetectionProcessListener(this);
            }
        }

        public void reportProgress(DeviceAddress deviceAddress, VerbosityLevel level, String title, String message) {
        }
    }

    /**
     * Keeps a list of addresses sorted by addressComparator, which every binarySearch here relies
     * on, and a map from address to registration id for the status column. After construction,
     * both are changed only inside invokeLater tasks.
     */
    private class AddressTableModel extends AbstractTableModel implements DeviceRegistrationListener, DeviceStateListener {
        private final int COLUMN_COUNT = 2;
        private final String[] COLUMN_NAMES = new String[] {
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TABLE.COLUMN.ADDESS"),
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TABLE.COLUMN.STATUS") };
        private List<DeviceAddress> addresses = new ArrayList<DeviceAddress>();
        private Map<DeviceAddress, Integer> idByAddress = new HashMap<DeviceAddress, Integer>();
        private DeviceManager deviceManager;
        private DeviceStateManager deviceStateManager;

        public AddressTableModel(DeviceManager deviceManager, DeviceStateManager deviceStateManager) {
            this.deviceManager = deviceManager;
            this.deviceStateManager = deviceStateManager;
            // Copying the addresses and subscribing both happen under the manager's lock, so code
            // that changes the manager under that same lock cannot slip a change in between.
            synchronized (addressManager) {
                addresses = new ArrayList<DeviceAddress>(Arrays.asList(addressManager.getDeviceAddresses()));
                Collections.sort(addresses, addressComparator);
                addressManager.addDeviceAddressListener(new DeviceAddressListener() {
                    public void deviceAddressAdded(final DeviceAddress devAddress, final int refs) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                int i = Collections.binarySearch(addresses, devAddress, addressComparator);
                                if (i < 0) {
                                    i = -(i + 1);
                                    addresses.add(i, devAddress);
                                    fireTableRowsInserted(i, i);
                                } else {
                                    fireTableRowsUpdated(i, i);
                                }
                                addressesChanged();
                            }
                        });
                    }

                    public void deviceAddressRemoved(final DeviceAddress devAddress, final int refs) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                int i = Collections.binarySearch(addresses, devAddress, addressComparator);
                                if (i >= 0) {
                                    // While refs stays above zero the row is kept and only
                                    // refreshed; an address not in the list is ignored.
                                    if (refs == 0) {
                                        addresses.remove(i);
                                        fireTableRowsDeleted(i, i);
                                    } else {
                                        fireTableRowsUpdated(i, i);
                                    }
                                }
                                addressesChanged();
                            }
                        });
                    }
                });
            }
            // Seeds the id map from current registrations under the device manager's lock before
            // subscribing. Only properties that are already DeviceAddress objects are used here.
            synchronized (deviceManager) {
                for (RegistrationData data : deviceManager.getDeviceRegistrations()) {
                    Object deviceAddress = data.getProperty(DEVICE_ADDR_KEY);
                    if (deviceAddress instanceof DeviceAddress) {
                        idByAddress.put((DeviceAddress)deviceAddress, data.getId());
                    }
                }
                deviceManager.addDeviceRegistrationListener(this);
            }
            deviceStateManager.addDeviceStateListener(this);
        }

        public int getRowCount() {
            return addresses.size();
        }

        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        /**
         * Column 0 returns the DeviceAddress itself, so sorting and rendering use the object;
         * column 1 derives a status string.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            // CHECKSTYLE:OFF
            if (columnIndex == 0) {
                return addresses.get(rowIndex);
            } else {
                DeviceAddress address = addresses.get(rowIndex);

                // The status is Connecting unless the address maps to a registration id whose
                // current state is anything other than UNAVAILABLE.
                String status = CONNECTING_STATUS;

                if (idByAddress.containsKey(address)) {
                    int id = idByAddress.get(address);

                    if (deviceStateManager.getDeviceState(id) != DeviceState.UNAVAILABLE) {
                        status = CONNECTED_STATUS;
                    }
                }

                return status;
            }
            // CHECKSTYLE:ON
        }

        public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
            checkDevice(deviceId);
        }

        public void deviceRegistered(int deviceId) {
            checkDevice(deviceId);
        }

        public void deviceUnregistered(int deviceId) {
            checkDevice(deviceId);
        }

        /**
         * Returns the model's own list, not a copy, so callers see later changes. Modifying it
         * would break the sorted order and the row events.
         */
        public List<DeviceAddress> getAddresses() {
            return addresses;
        }

        public void removeItems(int[] indices) {
            if (indices.length == 0) {
                return;
            }
            // Addresses are looked up from the indices now, on the calling thread, because the
            // indices go stale once the list changes.
            final List<DeviceAddress> addressesToDelete = new LinkedList<DeviceAddress>();
            for (int i : indices) {
                addressesToDelete.add(addresses.get(i));
            }
            // Removal from the manager runs on a new thread; the table learns of each removal
            // through deviceAddressRemoved.
            Thread removerThread = new Thread() {
                public void run() {
                    for (DeviceAddress address : addressesToDelete) {
                        addressManager.removeDeviceAddress(address);
                    }
                }
            };
            removerThread.start();
        }

        /**
         * Here the address property may hold a DeviceAddress or a String; any other non-null type
         * throws ClassCastException. Mappings are added or overwritten but never removed, so status falls
         * back to the device state.
         */
        private void checkDevice(int deviceId) {
            // The registration is read on the notifying thread, while the map update and row
            // refresh are deferred to the Swing event thread, where the address list is kept.
            final Object deviceAddressString = deviceManager.getDeviceRegistration(deviceId).getProperty(DEVICE_ADDR_KEY);
            if (deviceAddressString != null) {
                final DeviceAddress address = deviceAddressString instanceof DeviceAddress
                        ? (DeviceAddress)deviceAddressString : new DeviceIpAddress((String)deviceAddressString);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        idByAddress.put(address, deviceId);
                        // A String property becomes a new DeviceIpAddress, so the search matches
                        // by comparator value rather than identity. An address not in the table
                        // only updates the map.
                        int i = Collections.binarySearch(addresses, address, addressComparator);
                        if (i >= 0) {
                            fireTableRowsUpdated(i, i);
                        }
                        addressesChanged();
                    }
                });
            }
        }
    }

}
