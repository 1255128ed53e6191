package com.sun.jme.toolkit.tray.items.ui;

import com.sun.jme.toolkit.comm.SosProxyWrapper;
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
import java.net.InetAddress;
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
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

/**
 * Dialog window which provides possibility to add/review/remove list of
 * IP (device) addresses with assigned statuses; it can also be used for
 * handling communication port to which SOS Proxy is connected.
 */
public class AddressDialog extends JDialog {
    // refresh period in ms for comm port combo box
    private static final int COMM_PORT_REFRESH_PERIOD_IN_MS = 5000;

    // pause in ms before trying to restart SOS Proxy
    private static final int SOS_PROXY_TRY_TO_RESTART_PAUSE = 5000;

    // constants needed for initializing table
    private static final int TABLE_SCROLLPANE_WIDTH = 300;
    private static final int TABLE_SCROLLPANE_HEIGHT = 175;

    // key for obtaining IP address from registration data
    private static final String DEVICE_ADDR_KEY = "DEVICE_ADDR";

    // initially IP address has "Connecting..." status and as soon as associated
    // device is registered and not unavailable, its status changes to
    // "Connected"
    private static final String CONNECTING_STATUS =
        ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.STATUS.CONNECTING");
    private static final String CONNECTED_STATUS =
        ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.STATUS.CONNECTED");

    private static final String ADDRESSES_HISTORY_FILE = "addresses_history.xml";

    private static final String COMM_DISABLE = ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.COMM_PORT.DISABLE");

    private static final Logger LOGGER = Logger.getLogger(AddressDialog.class);

    // compares IP addresses numerically
    private static final Comparator<DeviceAddress> addressComparator =
            new Comparator<DeviceAddress>() {
        // Casts to DeviceIpAddress, so any other DeviceAddress type in the table or sorter throws
        // ClassCastException here.
        private Long toNumeric(DeviceAddress address) {
            Scanner scanner =
                    new Scanner(((DeviceIpAddress) address).getDeviceAddress()).
                    useDelimiter("\\.");
            return (scanner.nextLong() << 24) + (scanner.nextLong() << 16) +
                    (scanner.nextLong() << 8) + (scanner.nextLong());
        }

        public int compare(DeviceAddress a1, DeviceAddress a2) {
            return toNumeric(a1).compareTo(toNumeric(a2));
        }
    };

    // manages device (or IP, in our case) addresses
    private final DeviceAddressManager addressManager;

    private final DetectionProcessNotifier detectionProcessNotifier;

    private final TrayIconManager trayIconManager;

    private SosProxyWrapper sosProxyWrapper;

    // button for removing selected addresses
    private JButton removeButton;

    // model for table with addresses
    private AddressTableModel addressTableModel;

    // table with addresses
    private JTable addressTable;

    private File storageFile;

    // addresses to be shown in InputAddressDialog
    private List<String> inputAddressDialogHistory = new ArrayList<String>(0);

    // address to be shown in InputAddressDialog
    private String inputAddressDialogEnteredAddress = "";

    /**
     * new Timer() starts a non-daemon thread, which keeps running until stop() cancels it.
     */
    private Timer timer = new Timer();

    private ExtendedDeviceAddressListener addressListener;

    /**
     * Holds the running CommunicationThread. A new one is started only after this one has been
     * joined.
     */
    private Thread commThread;

    // serializes the helper threads that replace commThread
    private final Object commThreadLock = new Object();

    /**
     * Constructs an AddressDialog, performing all initialization.
     *
     * @param addressManager manages device (or IP, in our case) addresses
     * @param trayIconManager gives access to the tray icon
     * @param deviceManager gives access to the device registrations
     * @param deviceStateManager gives access to the device statuses
     */
    public AddressDialog(DeviceAddressManager addressManager,
            DetectionProcessNotifier detectionProcessNotifier,
            TrayIconManager trayIconManager, DeviceManager deviceManager,
            DeviceStateManager deviceStateManager, Action helpAction, String storagePath,
            SosProxyWrapper sosProxyWrapper) {
        // A null owner frame lets the dialog exist without any visible parent window.
        super((Frame) null);

        // store parameters
        this.addressManager = addressManager;
        this.detectionProcessNotifier = detectionProcessNotifier;
        this.trayIconManager = trayIconManager;
        this.sosProxyWrapper = sosProxyWrapper;
        storageFile = new File(storagePath, ADDRESSES_HISTORY_FILE);

        // A missing or unreadable file leaves the history empty.
        loadAddressesHistory();

        // create table model
        addressTableModel = new AddressTableModel(deviceManager, deviceStateManager);

        // initialize components
        initComponents(helpAction);

        // set location relative to nothing, i.e. centered
        setLocationRelativeTo(null);
    }

    /**
     * This method should be called whenever the AddressDialog is no longer used
     * to clean up resources.
     */
    public void stop() {
        // Only the comm port refresh timer is cancelled. Listeners registered with the managers
        // stay registered.
        timer.cancel();
    }

    /**
     * Initializes all the GUI components of the dialog: buttons, list of
     * addresses and layout.
     *
     * @param helpAction help action handler
     */
    private void initComponents(Action helpAction) {
        final AddressTableCellRenderer tableRenderer = new AddressTableCellRenderer();

        // create the table of addresses
        addressTable = new JTable(addressTableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                return tableRenderer;
            }

            @Override
            public void tableChanged(TableModelEvent e) {

                // view index of the deleted row, -1 if none
                int selectedIndex = -1;

                // The view index of the deleted row must be taken before super.tableChanged,
                // because afterwards the sorter no longer holds a mapping for the removed model
                // row.
                if (e.getType() == TableModelEvent.DELETE) {
                    // convert index of row marked for deletion into sorted
                    // view
                    selectedIndex = getRowSorter().
                            convertRowIndexToView(e.getFirstRow());
                }

                // The sorter is updated here, so the insert branch below can convert the new model
                // row into a valid view row.
                super.tableChanged(e);

                if (e.getType() == TableModelEvent.INSERT) {
                    // select added row
                    int rowToBeSelected = getRowSorter().convertRowIndexToView(e.getFirstRow());
                    setRowSelectionInterval(rowToBeSelected, rowToBeSelected);
                } else if (e.getType() == TableModelEvent.DELETE) {
                    // After a deletion the selection stays at the same view position. If the
                    // deleted row was the last one, the new last row is selected instead. An empty
                    // table gets no selection.
                    if (selectedIndex >= 0 && selectedIndex < getRowCount()) {
                        // restore selection after deletion
                        setRowSelectionInterval(selectedIndex, selectedIndex);
                        removeButton.requestFocusInWindow();
                    } else if (selectedIndex == getRowCount()
                            && getRowCount() > 0) {
                        // selection (marked for deletion) is at the end -
                        // move one item up
                        setRowSelectionInterval(getRowCount() - 1,
                                getRowCount() - 1);
                        removeButton.requestFocusInWindow();
                    }
                }
            }
        };

        // select only one row at a time
        addressTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        addressTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        addressesChanged();
                    }
                }
        );

        addressTable.setAutoCreateColumnsFromModel(true);
        addressTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // The grid is switched off and vertical lines back on, so only vertical lines are drawn,
        // with 1 pixel horizontal spacing.
        addressTable.setShowGrid(false);
        addressTable.setRowHeight(addressTable.getRowHeight() + 1);
        addressTable.setShowVerticalLines(true);
        addressTable.setIntercellSpacing(new Dimension(1, 0));

        // disallow reordering columns by drag-n-drop
        addressTable.getTableHeader().setReorderingAllowed(false);

        // enable sorting the addresses in the table
        TableRowSorter<AddressTableModel> sorter = new TableRowSorter<AddressTableModel>(addressTableModel);
        // Only the address column gets the numeric comparator. The status column sorts as the
        // sorter does by default.
        sorter.setComparator(0, addressComparator);
        addressTable.setRowSorter(sorter);
        // sort addresses numerically by default
        if (addressTable.getModel().getColumnCount() > 0) {
            // A single toggle sorts ascending.
            addressTable.getRowSorter().toggleSortOrder(0);
        }

        // create all buttons
        JButton addButton = new JButton();
        removeButton = new JButton();
        JButton closeButton = new JButton();
        JButton helpButton = new JButton();

        // custom textual label for add button
        ToolkitResources.setLocalizedText(addButton,
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.ADD"));

        // add listener for add button
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addAddress();
            }
        });

        // custom textual label for remove button
        ToolkitResources.setLocalizedText(removeButton,
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.REMOVE"));

        // add listener for remove button
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelectedAddresses();
            }
        });

        // custom textual label for close button
        ToolkitResources.setLocalizedText(closeButton,
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.CLOSE"));

        // add listener for close button
        final AbstractAction okAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        closeButton.addActionListener(okAction);

        // custom textual label for help button
        ToolkitResources.setLocalizedText(helpButton,
                ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.HELP"));

        //set help button listener
        helpButton.addActionListener(helpAction);

        // set sizes for all buttons so they'll all have the same size
        JButton[] allButtons = new JButton[] {
            addButton, removeButton, closeButton, helpButton
        };

        int maxWidth = -1;

        // find out max preffered width among all buttons
        for (JButton button : allButtons) {
            maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
        }

        // set correct size for all buttons
        for (JButton button : allButtons) {
            // Minimum and preferred widths are both set to the widest button, so the layout does
            // not shrink any of them.
            button.setMinimumSize(new Dimension(maxWidth, button.getPreferredSize().height));
            button.setPreferredSize(new Dimension(maxWidth, button.getPreferredSize().height));
        }

        // address table is located inside scroll pane so that it could have
        // proper size
        JScrollPane scrollPane = new JScrollPane(addressTable);
        scrollPane.setPreferredSize(new Dimension(TABLE_SCROLLPANE_WIDTH,
                TABLE_SCROLLPANE_HEIGHT));

        // creates panel
        JPanel panel = new JPanel(new GridBagLayout());

        // add label
        JLabel label = new JLabel(ToolkitResources.getString("TRAY.ADDRESSES.LIST.TITLE"));
        panel.add(label, new GridBagConstraints(0, 0, 5, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        // add table inside scroll pane
        panel.add(scrollPane, new GridBagConstraints(0, 1, 5, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));

        // add comm components
        addCommComponents(panel);

        // add buttons
        panel.add(addButton, new GridBagConstraints(0, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
        panel.add(removeButton, new GridBagConstraints(1, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));
        // The glue takes all spare width, pushing Close and Help to the right edge.
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 3, 1, 1,
                1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        panel.add(closeButton, new GridBagConstraints(3, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));
        panel.add(helpButton, new GridBagConstraints(4, 3, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));

        // set title
        setTitle(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TITLE"));

        // prevent user from resizing dialog
        setResizable(false);

        // place all the components
        setContentPane(panel);

        // handle closing operation itself to react on 'X' clicking
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The window close button, Close and ESC all just hide the dialog, so it can be
                // shown again later.
                okAction.actionPerformed(null);
            }
        });

        // handle 'F1' to show context-sensitive help
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), helpAction);
        // helpAction serves as its own action-map key, which matches the input-map entry above.
        getRootPane().getActionMap().put(helpAction, helpAction);

        // handle 'ESC' to close dialog
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), okAction);
        getRootPane().getActionMap().put(okAction, okAction);

        // adjust bounds
        pack();

        // adjust state of the buttons
        addressesChanged();
    }

    /**
     * Shows dialog for entering new address. After well-formed IP address has
     * been entered, it adds it to the list of addresses.
     */
    private void addAddress() {
        // Null means the input dialog was cancelled, and nothing is added.
        String address = getAddress();

        if (address == null) {
            return;
        }

        DeviceIpAddress deviceAddress = new DeviceIpAddress(address);

        // add a listener to notify the user about failed detection
        AddressDetectionListener listener =
                new AddressDetectionListener(deviceAddress);

        // The listener is registered before the address is added, so a failure for this address
        // cannot be reported before anyone listens.
        detectionProcessNotifier.addDetectionProcessListener(listener);

        addressManager.addDeviceAddress(deviceAddress);
    }

    /**
     * Shows input address dialog and returns entered and selected IP address.
     *
     * @return manually entered and selected address
     */
    private String getAddress() {
        InputAddressDialog dialog = new InputAddressDialog(this, inputAddressDialogHistory, inputAddressDialogEnteredAddress);
        String address = dialog.getAddress(addressTableModel.getAddresses());
        inputAddressDialogHistory = dialog.getAddressesHistory();
        inputAddressDialogEnteredAddress = dialog.getCurrentEnteredAddress();
        // History is written after every use of the input dialog, including a cancelled one.
        storeAddressesHistory();
        dialog.dispose();
        return address;
    }

    /**
     * Removes all the selected addresses from the list.
     */
    private void removeSelectedAddresses() {
        int[] selectedRows;

        // convert from view index to model index because the user could
        // reorder them and then decided to remove
        selectedRows = addressTable.getSelectedRows();
        int[] rowIndexes = new int[selectedRows.length];

        for (int i=0; i<selectedRows.length; ++i) {
            // The table is sorted, so view indexes must be converted to model indexes before
            // removal.
            rowIndexes[i] = addressTable.convertRowIndexToModel(selectedRows[i]);
        }

        addressTableModel.removeItems(rowIndexes);

        addressesChanged();
    }

    private void refreshCommPorts(final JComboBox<String> portIdsCombo) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String selectedItem = (String) portIdsCombo.getSelectedItem();
                // Walks backwards so removals do not shift items not yet visited. Only the current
                // selection and the disable entry survive.
                for (int i = portIdsCombo.getItemCount() - 1; i >= 0; i--) {
                    String itemAt = (String) portIdsCombo.getItemAt(i);
                    if (itemAt != selectedItem &&
                            !itemAt.equals(COMM_DISABLE)) {
                        portIdsCombo.removeItem(itemAt);
                    }
                }
                // The current ports are appended after the kept items. The selected port is
                // skipped so it does not appear twice, and it stays even if it has disappeared.
                for (String portId : (List<String>) AddressDialog.this.sosProxyWrapper.getPortIdentifiers()) {
                    if (!portId.equals(selectedItem)) {
                        portIdsCombo.addItem(portId);
                    }
                }
            }
        });
    }

    private void addCommComponents(JPanel panel) {
        List<String> list = new ArrayList<String>();
        list.add(COMM_DISABLE);
        final List<String> tmpPortIds = sosProxyWrapper.getPortIdentifiers();
        list.addAll(tmpPortIds);

        // create comm port combo box
        final JComboBox<String> portIdsCombo =
                new JComboBox<String>(list.toArray(new String[list.size()]));

        // refresh comm port list periodically
        timer.schedule(new TimerTask() {
                    // Seeded from the same snapshot the combo was built from, so the first run
                    // only refreshes if the ports changed meanwhile.
                    private List<String> currentPortIds =
                            new ArrayList<String>(tmpPortIds);

                    public void run() {
                        List portIdentifiers = sosProxyWrapper.getPortIdentifiers();
                        // List.equals is order-sensitive, so a reordered port list also triggers a
                        // refresh.
                        if (!currentPortIds.equals(portIdentifiers)) {
                            currentPortIds.clear();
                            currentPortIds.addAll(portIdentifiers);
                            refreshCommPorts(portIdsCombo);
        }
        }
        }, 0, COMM_PORT_REFRESH_PERIOD_IN_MS);

        // The saved port name, selected below only if still among the current identifiers.
        String portName = sosProxyWrapper.getPortName(COMM_DISABLE);

        // actionListener to connect to selected port name
        portIdsCombo.addActionListener(new ActionListener() {
            private String latestPortName;

            public void actionPerformed(ActionEvent e) {
                String selectedPortName =
                        (String) ((JComboBox) e.getSource()).getSelectedItem();

                // Ignores a null selection and a repeat of the item last handled, compared by
                // reference, so re-selecting the same item does not reconnect.
                if (selectedPortName == latestPortName ||
                        selectedPortName == null) {
                    return;
                }

                latestPortName = selectedPortName;

                // The proxy is always disconnected first. This also ends the loop of a running
                // CommunicationThread, which the next connect waits for.
                sosProxyWrapper.disconnect();

                refreshCommPorts(portIdsCombo);

                // The choice is stored even when it is the disable entry.
                sosProxyWrapper.storeProperties(selectedPortName);

                // Repeats removal until the returned count is zero, so every reference to the
                // loopback address is dropped, not just one.
                if (COMM_DISABLE.equals(selectedPortName)) {
                    DeviceAddress address =
                            new DeviceIpAddress(InetAddress.getLoopbackAddress().getHostAddress());
                    while (addressManager.removeDeviceAddress(address) > 0) ;
                } else {
                    connectToCommPort(portIdsCombo, selectedPortName);
                }
            }
        });

        // The action listener is already registered, so selecting the stored port here fires it
        // and connects at startup. A stored port that is no longer listed leaves the combo on its
        // first item.
        if (sosProxyWrapper.getPortIdentifiers().contains(portName)) {
            portIdsCombo.setSelectedItem(portName);
        }

        addressListener = new ExtendedDeviceAddressListener(portIdsCombo);
        addressManager.addDeviceAddressListener(addressListener);

        JLabel commLabel = new JLabel(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.COMM_PORT.SELECT"));
        panel.add(commLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 5), 0, 0));
        panel.add(portIdsCombo, new GridBagConstraints(1, 2, 4, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
    }

    private void connectToCommPort(final JComboBox<String> box, final String portName) {
        // A port that vanished since it was listed is not connected to.
        if (sosProxyWrapper.getPortIdentifiers().contains(portName)) {
            // A helper thread waits for the previous comm thread to finish before starting a new
            // one, so at most one CommunicationThread runs at a time and the caller never blocks.
            new Thread() {
                @Override
                public void run() {
                    synchronized (commThreadLock) {
                        // finish commThread
                        if (commThread != null) {
                            try {
                                commThread.join();
                            } catch (InterruptedException e) {
                                LOGGER.warn("Unexpected InterruptedException while " +
                                        "waiting for the comm thread to finish");
                            }
                        }
                        commThread = new Thread(new CommunicationThread(portName));
                        commThread.start();
                    }
                }
            }.start();
        }
    }

    /**
     * Updates enabled state of the remove button and re-sorts the table.
     */
    private void addressesChanged() {

        // Remove is enabled only while a row is selected.
        if (addressTable.getSelectedRows().length > 0) {
            removeButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
        }

        // Re-sorts after every change, since rows were placed by the model's own order.
        RowSorter sorter = addressTable.getRowSorter();
        if (sorter instanceof TableRowSorter) {
            ((TableRowSorter) sorter).sort();
        }
    }

    private void storeAddressesHistory() {
        XMLEncoder encoder = null;
        try {
            // Missing parent directories are created before writing.
            File parent = storageFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(storageFile)));
            encoder.writeObject(inputAddressDialogHistory);
        } catch (Throwable e) {
            LOGGER.error("Failed to update " + storageFile + "!", e);
        }
        // The encoder is closed outside the try, so it is closed even after a failed write.
        if (encoder != null) {
            encoder.close();
        }
    }

    private void loadAddressesHistory() {
        XMLDecoder decoder = null;
        try {
            // Without a file, nothing is read and the empty history stays.
            if (!storageFile.exists()) {
                return;
            }
            decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(storageFile)),
                    null, null, inputAddressDialogHistory.getClass().getClassLoader());
            // Any read or cast failure is caught below, and the previous history is kept.
            inputAddressDialogHistory = (List<String>) decoder.readObject();
        } catch (Throwable e) {
            LOGGER.error("File " + storageFile + " is corrupted!", e);
        }
        if (decoder != null) {
            decoder.close();
        }
    }

    /**
     * Model used for showing addresses with assigned statuses.
     */
    private class AddressTableModel extends AbstractTableModel
            implements DeviceRegistrationListener, DeviceStateListener {
        // number of columns in the table
        private final int COLUMN_COUNT = 2;

        // names of columns in the table
        private final String[] COLUMN_NAMES = {
            ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TABLE.COLUMN.ADDESS"),
            ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.TABLE.COLUMN.STATUS")
        };

        // addresses to be presented in the table
        private List<DeviceAddress> addresses = new ArrayList<DeviceAddress>();

        // helper map used for locating the address during callbacks from
        // DeviceManager and DeviceStateManager
        private Map<DeviceAddress,Integer> idByAddress = new HashMap<DeviceAddress,Integer>();

        // interface to the device registrations
        private DeviceManager deviceManager;

        // interface to the device statuses
        private DeviceStateManager deviceStateManager;

        /**
         * Constructs new AddressTableModel instance.
         *
         * @param deviceManager  interface to the device registrations
         * @param deviceStateManager interface to the device statuses
         */
        public AddressTableModel(DeviceManager deviceManager,
                DeviceStateManager deviceStateManager) {
            // get all initial addresses
            synchronized (addressManager) {
                // get all addresses
                addresses = new ArrayList<DeviceAddress>(
                        Arrays.asList(addressManager.getDeviceAddresses()));
                // sort
                Collections.sort(addresses, addressComparator);

                addressManager.addDeviceAddressListener(new DeviceAddressListener() {
                    public void deviceAddressAdded(final DeviceAddress devAddress,
                                                   final int refs) {
                        // Manager callbacks may arrive on any thread, so the list and the table
                        // events are only touched on the event dispatch thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The list must stay sorted by addressComparator for binarySearch
                                // to work. Inserting at -(index + 1) keeps it sorted, e.g. index
                                // -3 gives pos 2.
                                int index = Collections.binarySearch(addresses,
                                        devAddress, addressComparator);
                                if (index < 0) {
                                    // add new address
                                    int pos = -(index + 1);
                                    addresses.add(pos, devAddress);
                                    fireTableRowsInserted(pos, pos);
                                } else {
                                    // update existing reference count
                                    fireTableRowsUpdated(index, index);
                                }
                                // update dialog
                                addressesChanged();
                            }
                        });
                    }

                    public void deviceAddressRemoved(final DeviceAddress devAddress,
                                                     final int refs) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                int index = Collections.binarySearch(addresses,
                                        devAddress, addressComparator);
                                if (index >= 0) {
                                    // refs of zero means the last reference is gone, so the row is
                                    // dropped. Any other count only repaints the row.
                                    if (refs == 0) {
                                        // remove address
                                        addresses.remove(index);
                                        fireTableRowsDeleted(index, index);
                                    } else {
                                        // update existing reference count
                                        fireTableRowsUpdated(index, index);
                                    }
                                }
                                // update dialog
                                addressesChanged();
                            }
                        });
                    }
                });
            }

            // The registration snapshot and the listener registration are done under one lock on
            // the manager.
            synchronized (deviceManager) {
                // each address - each id
                for (RegistrationData data :
                        deviceManager.getDeviceRegistrations()) {
                    // Only registrations with an address property get an id mapping; the
                    // property holds the address text.
                    Object obj = data.getProperty(DEVICE_ADDR_KEY);
                    if (obj instanceof String) {
                        idByAddress.put(new DeviceIpAddress((String) obj), data.getId());
                    }
                }
                deviceManager.addDeviceRegistrationListener(this);
            }

            deviceStateManager.addDeviceStateListener(this);

            this.deviceManager = deviceManager;
            this.deviceStateManager = deviceStateManager;
        }

        /** {@inheritDoc} */
        public int getRowCount() {
            return addresses.size();
        }

        /** {@inheritDoc} */
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        /** {@inheritDoc} */
        public String getColumnName(int col) {
            return COLUMN_NAMES[col];
        }

        /** {@inheritDoc} */
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                // first column contains address
                return addresses.get(row);
            } else {
                // second column contains status: initially "Connecting..."
                // and "Connected" once the associated device is registered
                // and not unavailable
                DeviceAddress address = addresses.get(row);
                String status = CONNECTING_STATUS;

                // Connected only when the address has a known device id and that device is not
                // UNAVAILABLE. Every other case shows connecting.
                if (idByAddress.containsKey(address) &&
                        deviceStateManager.getDeviceState(idByAddress.get(address)) !=
                        DeviceState.UNAVAILABLE) {
                    status = CONNECTED_STATUS;
                }

                return status;
            }
        }

        /** {@inheritDoc} */
        public void stateChanged(int id, DeviceState oldState, DeviceState newState) {
            checkDevice(id);
        }

        /** {@inheritDoc} */
        public void deviceRegistered (int id) {
            checkDevice(id);
        }

        /** {@inheritDoc} */
        public void deviceUnregistered (int id) {
            checkDevice(id);
        }

        /**
         * Returns all the addresses contained in this table.
         *
         * @return all the addresses contained in this table
         */
        public List<DeviceAddress> getAddresses() {
            // Returns the live list, so the caller sees later changes.
            return addresses;
        }

        /**
         * Removes table entries at specified rows, but in a separate
         * thread.
         *
         * @param rowsToDelete rows to be removed
         */
        public void removeItems(int[] rowsToDelete) {
            // An empty selection does nothing and starts no thread.
            if (rowsToDelete.length == 0) {
                return;
            }

            // copy all objects from given row indexes
            final List<DeviceAddress> addressesToDelete =
                    new LinkedList<DeviceAddress>();
            // Addresses are copied on the calling thread because the row indexes are only valid
            // now. The removal thread works on this copy.
            for (int index : rowsToDelete) {
                addressesToDelete.add(addresses.get(index));
            }

            // remove them in another thread
            new Thread() {
                // Rows disappear later, through the deviceAddressRemoved callback, not here.
                public void run() {
                    for (DeviceAddress address : addressesToDelete) {
                        addressManager.removeDeviceAddress(address);
                    }
                }
            }.start();
        }

        /**
         * Checks device with specified id. If it contains IP address as one
         * of the properties, the status of that address is updated.
         *
         * @param id id of the device to be checked
         */
        private void checkDevice (final int id)
        {
            // get the address stored in the registration; a released device has none
            RegistrationData registration = deviceManager.getDeviceRegistration(id);
            Object movedAddress = registration == null ? null
                    : registration.getProperty(DEVICE_ADDR_KEY);
            if (movedAddress != null) {
                final DeviceIpAddress address =
                        new DeviceIpAddress((String) movedAddress);

                // update in the event dispatch thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The id is recorded even when the address is not in the table, so a later
                        // added row shows the right status at once.
                        idByAddress.put(address, id);

                        // try to update status of the address
                        int index = Collections.binarySearch(
                                addresses, address, addressComparator);

                        // find address and update it
                        if (index >= 0) {
                            fireTableRowsUpdated(index, index);
                        }

                        // update buttons' states in the dialog
                        addressesChanged();
                    }
                });
            }
        }
    }

    // listens for address detection progress/failure
    private class AddressDetectionListener implements DetectionProcessListener {
        private final DeviceAddress address;
        /**
         * Volatile because detection callbacks may set and read it on different threads.
         */
        private volatile boolean detectionStarted = false;

        /**
         * Constructs the AddressDetectionListener instance.
         *
         * @param address address to listen notification for
         */
        public AddressDetectionListener(DeviceAddress address) {
            this.address = address;
        }

        /** {@inheritDoc} */
        public void notifyDetectionStarted() {
            this.detectionStarted = true;
        }

        /** {@inheritDoc} */
        public void reportProgress(DeviceAddress address, VerbosityLevel level,
                                   String progressReport, String progressReportParam) {
            //do nothing here because there is not a possible way to show
            //progress
        }

        /** {@inheritDoc} */
        public void reportSuccess(DeviceAddress deviceAddress, VerbosityLevel level,
                                  String progressReport, String progressReportParam) {
            //do nothing here
        }

        /** {@inheritDoc} */
        public void reportFailure(DeviceAddress deviceAddress, VerbosityLevel level,
                                  String errorReport, String additionalData) {
            // report failure to the listener for failed address
            if (detectionStarted && address.equals(deviceAddress)) {
                trayIconManager.showMessage(ToolkitResources.getString(
                        "TRAY.ADDRESSES.DIALOG.DETECTION_FAILED.TITLE"),
                        MessageFormat.format(ToolkitResources.
                        getString("TRAY.ADDRESSES.DIALOG.DETECTION_FAILED.MESSAGE"),
                        deviceAddress));
                detectionStarted = false;
                detectionProcessNotifier.removeDetectionProcessListener(this);
            }
        }

        /** {@inheritDoc} */
        public void notifyDetectionFinished() {
            // stop listening if not already stopped
            if (detectionStarted) {
                detectionProcessNotifier.removeDetectionProcessListener(this);
            }
        }
    }

    private class ExtendedDeviceAddressListener implements DeviceAddressListener {
        private JComboBox<String> portIdsCombo;
        private DeviceAddress addedDeviceAddress;

        ExtendedDeviceAddressListener(JComboBox<String> portIdsCombo) {
            this.portIdsCombo = portIdsCombo;
        }

        @Override
        public void deviceAddressAdded(DeviceAddress addedDeviceAddress, int refs) {
            // Only the most recently added address is remembered, and it is used by the removal
            // check below.
            this.addedDeviceAddress = addedDeviceAddress;
        }

        @Override
        public void deviceAddressRemoved(DeviceAddress address, int refs) {
            String addedComPort = null;
            if (addedDeviceAddress != null) {
                addedComPort = ((DeviceIpAddress) addedDeviceAddress).getComPort();
            }
            String comPort = ((DeviceIpAddress) address).getComPort();
            // Removal of an address whose com port differs from the last added one puts that
            // address back. Otherwise the combo is reset to the disable entry.
            if (comPort != null && !comPort.equals(addedComPort)) {
                // make sure to have wrapper address again
                addressManager.addDeviceAddress(address);
            } else {
                // reset comm port combo
                portIdsCombo.setSelectedItem(COMM_DISABLE);
            }
        }
    }

    private class CommunicationThread implements Runnable {
        private String portName;

        CommunicationThread(String portName) {
            this.portName = portName;
        }

        public void run() {
            // The address uses the loopback host plus this port name.
            DeviceAddress address = new DeviceIpAddress(
                    InetAddress.getLoopbackAddress().getHostAddress(),
                    null, portName);
            // Toggles the loopback address for this port: it is added when absent and removed when
            // already present.
            if (!Arrays.asList(addressManager.getDeviceAddresses()).contains(address)) {
                addressManager.addDeviceAddress(address);
            } else {
                addressManager.removeDeviceAddress(address);
            }

            // initialize SOS Proxy server
            sosProxyWrapper.initialize();

            // connect again for as long as the proxy reports being connected
            do {
                // connect is retried while connected() stays true. The loop ends once the proxy
                // reports it is disconnected.
                try {
                    sosProxyWrapper.connect(portName);
                } catch (Exception e) {
                    // After a failed connect the thread pauses before the next attempt, so a
                    // missing port is not polled in a tight loop.
                    LOGGER.warn("Could not restart SOS Proxy", e);
                    try {
                        // An interrupt only cuts the pause short, and the loop continues.
                        Thread.sleep(SOS_PROXY_TRY_TO_RESTART_PAUSE);
                    } catch (InterruptedException ee) {
                        // ignore since we are waiting to restart
                    }
                }
            } while (sosProxyWrapper.connected());
            LOGGER.info("COM port disconnected");
        }
    }
}
