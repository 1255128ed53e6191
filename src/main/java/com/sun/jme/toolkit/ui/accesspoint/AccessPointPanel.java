/*
 * Builds the Swing panel that lists an emulator's access points in a table and shows the selected
 * access point's own controls underneath. The setters supply the parent event manager, property
 * directory, proxy server, help action and column headers, and start() reads them, so they must
 * run before start(). start() first loads the stored access points through AccessPointStorage,
 * then builds the table, the add, remove and help buttons, and a SIM selector when several
 * MobilePanel UIs exist. Table edits go through AccessPointsTableModel, which sets bean properties
 * by reflection and forwards availability and connection changes to the event bridge.
 * Property-change events from the proxy server become row insert, delete and update notifications
 * back to the table.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.jme.toolkit.ui.MobilePanel;
import com.sun.jme.toolkit.ui.accesspoint.api.AccessPoint;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/** Access point panel provides GUI to manage access points */
public class AccessPointPanel implements EventGenUI, EventDataProvider {

    /**
     * First segment of every resource key built by getUiString; the other constants below supply
     * the later segments, for example "ACCESS_POINT.BUTTON.ADD".
     */
    private static final String ACCESS_POINT_UI_KEY = "ACCESS_POINT";

    private static final String BUTTON = "BUTTON";

    private static final String TITLE = "TITLE";

    private static final String LABEL = "LABEL";

    private static final String MESSAGE = "MESSAGE";

    private static final String SELECT_NETWORK = "SELECT_NETWORK";

    private static final String NETWORK_NOT_FOUND = "NETWORK_NOT_FOUND";

    private static final String PROPERTY_NETWORK_NAME = "network.name";

    private static final String PROPERTY_NETWORK_IP = "network.ip";

    private static final String ADD_ACCESS_POINT = "ADD";

    private static final String REMOVE_ACCESS_POINT = "REMOVE";

    private static final String HELP = "HELP";

    private static final String NO_CONTROLS = "NO_CONTROLS";

    private static final String SIM_CARD = "SIM_CARD";

    private static final String SELECT = "SELECT";

    /**
     * Read by start() to count the registered MobilePanel UIs, and by initProperties to hook the
     * frame's closing, so it must be set before start().
     */
    private ExternalEventManager parent;

    /* GUI panel */
    private final JPanel gui = new JPanel();

    /* Contains the controls of the selected access point */
    private JScrollPane accessPointControlsScrollPane = new JScrollPane();

    /* Access Points Panel contains list of configured access points */
    private JTable accessPointsTable;

    /**
     * Holds the table scroll pane on top and the controls of the selected access point below.
     */
    private JSplitPane splitPane;

    /**
     * Root directory handed to AccessPointStorage in initProperties; it must be set before
     * start(), since new File(propertyDir) is built from it there.
     */
    protected String propertyDir;

    /**
     * SIM selector; it stays null when at most one MobilePanel UI is registered, and the add
     * action then gives new access points subscriber 0.
     */
    private JComboBox subscriberId;
    private String title;

    /**
     * Localized column titles, one per model column, filled by setTableHeader1 to setTableHeader5
     * and read by index in getColumnName.
     */
    private String[] tableHeaders = new String[5];

    /**
     * Backs the table model, the selection lookup and the deferred reselection after a removal;
     * the add and remove actions themselves go through AccessPointProxyServer.getInstance().
     */
    private AccessPointProxyServer accessPointrProxyServer;

    /**
     * Event codes passed to eventBridge.injectAccessPointEvent; the notify methods pick one of
     * each pair from the new boolean value.
     */
    private static final int EVENT_ACCESS_POINT_AVAILABLE = 0x32; // 50
    private static final int EVENT_ACCESS_POINT_UNAVAILABLE = 0x33; // 51
    private static final int EVENT_ACCESS_POINT_CONNECTED = 0x34; // 52
    private static final int EVENT_ACCESS_POINT_DISCONNECTED = 0x35; // 53

    /**
     * When this is null, notifySystemValueChanged sends nothing.
     */
    private EventManagerSpi eventBridge;

    private String[] apiName;
    private Action helpTopicsAction;
    
    private static final Logger LOGGER = Logger.getLogger(AccessPointPanel.class);

    public AccessPointPanel() {
    }

    /**
     * Builds the whole UI once the setters have run; initProperties runs first so the stored
     * access points are loaded before the table model and its listeners are created.
     */
    public void start() {
        initProperties();
        gui.setLayout(new BorderLayout());
        accessPointsTable = new JTable();
        accessPointsTable.setModel(new AccessPointsTableModel(accessPointsTable, accessPointrProxyServer));
        accessPointsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel columnModel = accessPointsTable.getColumnModel();
        // Widths for the five model columns: id, name, available, connected and the default
        // marker.
        columnModel.getColumn(0).setPreferredWidth(50);
        columnModel.getColumn(1).setPreferredWidth(200);
        columnModel.getColumn(2).setPreferredWidth(100);
        columnModel.getColumn(3).setPreferredWidth(100);
        columnModel.getColumn(4).setPreferredWidth(50);
        // Column 4 holds the JRadioButton built by getValueAt; both the editor and the renderer
        // return that very object as their component.
        columnModel.getColumn(4).setCellEditor(new ButtonEditor());
        columnModel.getColumn(4).setCellRenderer(new ButtonTableCellRenderer());
        accessPointsTable.setPreferredScrollableViewportSize(accessPointsTable.getPreferredSize());
        JScrollPane jScrollPane1 = new JScrollPane(accessPointsTable);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.add(jScrollPane1, JSplitPane.TOP);
        splitPane.add(accessPointControlsScrollPane, JSplitPane.BOTTOM);
        // A minimum height of 100 for both halves keeps the divider from collapsing either pane
        // fully.
        Dimension dimension = new Dimension(0, 100);
        jScrollPane1.setMinimumSize(dimension);
        accessPointControlsScrollPane.setMinimumSize(dimension);
        gui.add(splitPane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        String uiString = getUiString(ACCESS_POINT_UI_KEY, BUTTON, REMOVE_ACCESS_POINT);
        final JButton removeButton = new JButton();
        ToolkitResources.setLocalizedText(removeButton, uiString);
        removeButton.addActionListener(new ActionListener() {
            /* (non-Javadoc)
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent event) {
                // The index sits in a one-element array so the deferred Runnable can adjust it
                // after the row is gone.
                final AccessPointProxyServer instance = AccessPointProxyServer.getInstance();
                final int[] index = new int[] {
                    accessPointsTable.getSelectedRow() };
                // The id is read before removal, because afterwards the index points at another
                // proxy or at none.
                int id = instance.getAccessPointProxyByIndex(index[0]).getAccessPointInfo().getId();
                instance.removeAccessPointProxy(index[0]);
                // The row count already reflects the removal, so the button stays enabled only
                // while more than one row remains; for example, removing one of 2 rows leaves 1
                // and disables it, so the last access point cannot be removed.
                removeButton.setEnabled(1 < accessPointsTable.getRowCount());
                AccessPointStorage.remove(id);
                // Deferred onto the event thread; if the removed row was the last one, e.g. index
                // 2 when 3 rows become 2, the index drops to 1, and with no rows left it becomes
                // -1, so nothing is selected and the no-controls label is shown.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (index[0] >= accessPointsTable.getRowCount()) {
                            index[0]--;
                        }
                        AccessPointProxy selected = null;
                        if (index[0] >= 0) {
                            selected = accessPointrProxyServer.getAccessPointProxyByIndex(index[0]);
                            accessPointsTable.getSelectionModel().setSelectionInterval(index[0], index[0]);
                        }
                        displayAccessPointControls(selected);
                    }
                });
            }
        });
        String uiString1 = getUiString(ACCESS_POINT_UI_KEY, BUTTON, ADD_ACCESS_POINT);
        JButton addButton = new JButton();
        ToolkitResources.setLocalizedText(addButton, uiString1);
        addButton.addActionListener(new ActionListener() {
            /* (non-Javadoc)
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent event) {
                final AccessPointProxyServer instance = AccessPointProxyServer.getInstance();
                final DefaultAccessPointGuiProxy ap = new DefaultAccessPointGuiProxy();
                // A new access point gets an id one above the current highest id.
                ap.setId(instance.getMaxId() + 1);
                int suffix = 0;
                String baseName = "New Access Point";
                String name = null;
                // Append a number until the name is not taken yet
                while (name == null) {
                    // Suffix 0 gives the base name alone, then "New Access Point1", "New Access
                    // Point2" and so on, with no space before the number.
                    name = baseName + (suffix == 0 ? "" : "" + suffix);
                    if (instance.findAccessPointByName(name, null)) {
                        name = null;
                        suffix++;
                    }
                }
                ap.setName(name);
                ap.setConnected(false);
                // Subscriber index taken from the SIM selector, or 0 when there is no selector.
                ap.setSubscriberId((subscriberId == null) ? 0 : subscriberId.getSelectedIndex());
                ap.initNetworkInterface();
                // The returned row index is kept so the new row can be selected once the table has
                // seen the insertion.
                final int idx = instance.addAccessPointProxy(ap);
                removeButton.setEnabled(1 < accessPointsTable.getRowCount());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The GUI controls are created on the event thread before they are shown
                        // in the lower pane.
                        ap.createGuiControls();
                        accessPointsTable.getSelectionModel().setSelectionInterval(idx, idx);
                        displayAccessPointControls(ap);
                    }
                });
            }
        });
        // Enables remove only when more than one row exists and the selection is a valid row,
        // matching the rule used after add and remove.
        accessPointsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = accessPointsTable.getSelectedRow();
                if (1 < accessPointsTable.getRowCount()) {
                    removeButton.setEnabled((0 <= selectedRow) && (selectedRow < accessPointsTable.getRowCount()));
                } else {
                    removeButton.setEnabled(false);
                }
            }
        });
        String uiString3 = getUiString(ACCESS_POINT_UI_KEY, BUTTON, HELP);
        JButton helpButton = new JButton();
        ToolkitResources.setLocalizedText(helpButton, uiString3);
        helpButton.addActionListener(helpTopicsAction);
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(helpButton);
        gui.add(buttonPanel, BorderLayout.SOUTH);
        // The SIM selector appears only when more than one MobilePanel UI is registered, with one
        // entry per UI.
        int size = parent.getEventGenUI(MobilePanel.class).size();
        if (size > 1) {
            JPanel numPanel = new JPanel(new GridBagLayout());
            numPanel.add(new JLabel(getUiString(ACCESS_POINT_UI_KEY, SIM_CARD, SELECT)),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 5, 5, 0), 0, 0));
            String[] simNames = new String[size];
            for (int i = 0; i < simNames.length; i++) {
                // Entries are numbered from 1, so three UIs give labels formatted with 1, 2 and 3,
                // while the selected index stays zero-based.
                simNames[i] = MessageFormat.format(getUiString(ACCESS_POINT_UI_KEY, SIM_CARD), new Object[] {
                    Integer.valueOf(i + 1) });
            }
            subscriberId = new JComboBox(simNames);
            numPanel.add(subscriberId, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            numPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            subscriberId.setEditable(false);
            gui.add(numPanel, BorderLayout.NORTH);

            // Picking a SIM reloads access points from every property file for that subscriber
            // index.
            subscriberId.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    JComboBox cb = (JComboBox) event.getSource();
                    AccessPointStorage.loadAccessPoints(AccessPointStorage.getPropertyFiles(), subscriberId.getSelectedIndex());
                }
            });
        } else {
            subscriberId = null;
        }
        // Listeners are bound after the table and buttons exist, because the deferred first-row
        // selection triggers displayAccessPointControls.
        bindControllers();
        gui.validate();
        gui.repaint();
    }

    /**
     * Shows the controls of the selected proxy whenever the selection settles, then selects the
     * first row later so an initial access point is displayed.
     */
    private void bindControllers() {
        accessPointsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(final ListSelectionEvent event) {
                    // Intermediate adjusting events are skipped, so the controls are swapped once
                    // per selection change.
                    if (!event.getValueIsAdjusting()) {
                        AccessPointProxy accessPointProxy = accessPointrProxyServer
                                .getAccessPointProxyByIndex(accessPointsTable.getSelectedRow());
                        displayAccessPointControls(accessPointProxy);
                    }
                }
            });

        // Runs after the current event-thread work, so the first row is selected only if rows are
        // present by then; that selection fires the listener above.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (accessPointsTable.getRowCount() > 0) {
                    accessPointsTable.getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
    }

    /**
     * Must run on the event thread, as the assert checks. Only an AccessPointGuiProxy supplies its
     * own controls; any other proxy, and null, gets a centered label with the localized
     * NO_CONTROLS text.
     */
    protected void displayAccessPointControls(final AccessPointProxy proxy) {
        assert SwingUtilities.isEventDispatchThread();
        final JComponent jComponent;
        if (proxy instanceof AccessPointGuiProxy) {
            jComponent = ((AccessPointGuiProxy) proxy).getGuiControls();
        } else {
            jComponent = new JLabel(getUiString(ACCESS_POINT_UI_KEY, NO_CONTROLS), JLabel.CENTER);
        }
        accessPointControlsScrollPane.setViewportView(jComponent);
    }

    /**
     * Returns true only when an interface was assigned to the access point. With no interfaces it
     * shows an information message and returns false. With exactly one it assigns that interface
     * without asking. With several it offers their names with the first preselected, maps the
     * chosen name back to its interface, and returns false if the dialog is cancelled.
     */
    protected static boolean selectNetworkInterfaceDialog(AccessPoint accessPoint) {
        NetworkInterfaceSelector[] networkInterfaces = NetworkInterfaceSelector.getNetworkInterfaces(false);
        int length = networkInterfaces.length;
        if (length == 0) {
            JOptionPane.showMessageDialog(null, getUiString(ACCESS_POINT_UI_KEY, LABEL, NETWORK_NOT_FOUND),
                    getUiString(ACCESS_POINT_UI_KEY, TITLE, SELECT_NETWORK), JOptionPane.INFORMATION_MESSAGE);
        } else if (length == 1) {
            accessPoint.setNetworkInterface(networkInterfaces[0]);
            return true;
        } else if (1 < length) {
            String[] items = new String[length];
            for (int i = 0; i < length; i++) {
                items[i] = networkInterfaces[i].getName();
            }
            String selection = (String) JOptionPane.showInputDialog(null, MessageFormat.format(getUiString(ACCESS_POINT_UI_KEY,
                    LABEL, SELECT_NETWORK), new Object[] {
                            accessPoint.getName() }), getUiString(ACCESS_POINT_UI_KEY, TITLE, SELECT_NETWORK),
                    JOptionPane.PLAIN_MESSAGE, null, items, networkInterfaces[0]);
            if (null != selection) {
                for (int i = 0; i < length; i++) {
                    // When two interfaces share a name, the first one in the array is assigned.
                    if (items[i].equals(selection)) {
                        accessPoint.setNetworkInterface(networkInterfaces[i]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null for every parameter.
     */
    public String getEventData(String param) {
        return null;
    }

    /**
     * Return GUI panel
     * 
     * @return GUI
     */
    public JPanel getGUI() {
        return gui;
    }

    /**
     * Return title to be displayed in the tabbed pane
     * 
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @see com.sun.kvem.environment.EventGenUI#setAPIName(java.lang.String)
     */
    public void setAPIName(final String apiName) {
        // Splits the list string with StringUtils.parseList and keeps the parts as an array for
        // getAPIName.
        final List l = StringUtils.parseList(apiName);
        this.apiName = (String[]) (String[]) l.toArray(new String[l.size()]);
    }

    /**
     * @see com.sun.kvem.environment.EventGenUI#setHelpTopicsAction(javax.swing.Action)
     */
    public void setHelpTopicsAction(final Action helpTopicsAction) {
        this.helpTopicsAction = helpTopicsAction;
    }

    /**
     * @see com.sun.kvem.environment.EventGenUI#getAPIName()
     */
    public String[] getAPIName() {
        return this.apiName;
    }

    /**
     * @see com.sun.kvem.environment.EventGenUI#getHelpTopicsAction()
     */
    public Action getHelpTopicsAction() {
        return this.helpTopicsAction;
    }

    /**
     * Set parent emulator
     * 
     * @param parent for external event
     */
    public void setParent(ExternalEventManager parent) {
        this.parent = parent;
    }

    /**
     * Set External Event Manager
     * 
     * @param extEventMgr
     */
    public void setExternalEventManager(ExternalEventManager extEventMgr) {
        // Only registers this panel with the manager; the manager is not stored, and parent is set
        // separately through setParent.
        extEventMgr.register(this);
    }

    /**
     * Set AccessPointProxyServer.
     * 
     * @param accessPointrProxyServer
     */
    public void setAccessPointProxyServer(AccessPointProxyServer accessPointrProxyServer) {
        this.accessPointrProxyServer = accessPointrProxyServer;
    }

    /**
     * Set access point properties directory
     * 
     * @param propertyDir
     */
    public void setPropertyDir(String propertyDir) {
        this.propertyDir = propertyDir;
    }

    /**
     * The key is resolved to localized text at call time; later title lookups return that text.
     */
    public void setTitle(String resourceKey) {
        title = ToolkitResources.getString(resourceKey);
    }

    /**
     * Each header setter fills one slot of tableHeaders, from index 0 for header 1 up to index 4
     * for header 5.
     */
    public void setTableHeader1(String resourceKey) {
        tableHeaders[0] = ToolkitResources.getString(resourceKey);
    }

    public void setTableHeader2(String resourceKey) {
        tableHeaders[1] = ToolkitResources.getString(resourceKey);
    }

    public void setTableHeader3(String resourceKey) {
        tableHeaders[2] = ToolkitResources.getString(resourceKey);
    }

    public void setTableHeader4(String resourceKey) {
        tableHeaders[3] = ToolkitResources.getString(resourceKey);
    }

    public void setTableHeader5(String resourceKey) {
        tableHeaders[4] = ToolkitResources.getString(resourceKey);
    }

    public void setEventBridge(EventManagerSpi eventManager) {
        this.eventBridge = eventManager;
    }

    /**
     * Maps the new availability to an event code, e.g. true gives EVENT_ACCESS_POINT_AVAILABLE and
     * false gives EVENT_ACCESS_POINT_UNAVAILABLE.
     */
    private void notifyAvailableValueChanged(int id, boolean value) {
        int eventId = value ? EVENT_ACCESS_POINT_AVAILABLE : EVENT_ACCESS_POINT_UNAVAILABLE;
        notifySystemValueChanged(id, eventId);
    }

    private void notifyConnectedValueChanged(final int id, final boolean value) {
        int eventId = value ? EVENT_ACCESS_POINT_CONNECTED : EVENT_ACCESS_POINT_DISCONNECTED;
        notifySystemValueChanged(id, eventId);
    }

    /**
     * Each notification starts its own thread, so the caller, usually the event thread inside
     * setValueAt, returns without waiting for the bridge, and two quick notifications run
     * independently of each other.
     */
    private void notifySystemValueChanged(final int accessPointId, final int event) {
        if (eventBridge != null) {
            new Thread(new Runnable() {
                public void run() {
                    LOGGER.debug("Send Bridge event. id: " + accessPointId + ", " + event);
                    eventBridge.injectAccessPointEvent(accessPointId, event);
                }
            }, "Notify Value Change Thread").start();
        }
    }

    /**
     * Joins the parts with dots and looks up the result, e.g. ("ACCESS_POINT", "BUTTON", "HELP")
     * becomes the key "ACCESS_POINT.BUTTON.HELP".
     */
    static String getUiString(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(parts[i]);
        }
        return ToolkitResources.getString(sb.toString());
    }

    /**
     * Saves the access points when the parent frame starts closing, then points storage at
     * propertyDir. If no property files exist yet, it stores the access points with true and lists
     * the files again. Finally it loads them for subscriber 0, the same index that the SIM
     * selector's first entry uses.
     */
    private void initProperties() {
        if (parent != null && parent.getFrame() != null) {
            parent.getFrame().addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    AccessPointStorage.storeAccessPoints(false);
                }
            });
        }
        AccessPointStorage.setRootDirectory(new File(propertyDir));
        // Called only for its effect, before storage is read; the returned instance is discarded.
        AccessPointProxyServer.getInstance();
        File[] props = AccessPointStorage.getPropertyFiles();
        if (props == null || props.length == 0) {
            AccessPointStorage.storeAccessPoints(true);
            props = AccessPointStorage.getPropertyFiles();
        }
        AccessPointStorage.loadAccessPoints(props, 0);
    }

    /** Table Model for Access Point table */
    class AccessPointsTableModel extends AbstractTableModel {

        /**
         * Bean property names matched through introspection in trySetBoolProperty.
         */
        private static final String AVAILABLE_PROPERTY = "available";

        private static final String CONNECTED_PROPERTY = "connected";

        private final AccessPointProxyServer accessPointProxyServer;

        /**
         * Subscribes to the server's "AccessPointProxy" property changes and turns each kind of
         * event into the matching table notification.
         */
        public AccessPointsTableModel(final JTable table, AccessPointProxyServer accessPointProxyServer) {
            this.accessPointProxyServer = accessPointProxyServer;
            this.accessPointProxyServer.addPropertyChangeListener("AccessPointProxy", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    if (event instanceof IndexedEmbeddedPropertyChangeEvent) {
                        IndexedEmbeddedPropertyChangeEvent indexedEvent = ((IndexedEmbeddedPropertyChangeEvent) event);
                        final int rowIndex = indexedEvent.getIndex();
                        final PropertyChangeEvent embeddedEvent = indexedEvent.getEmbeddedEvent();
                        // Row updates fire at once on the thread that raised the event, while the
                        // other kinds below are deferred onto the event thread.
                        AccessPointsTableModel.this.fireTableRowsUpdated(rowIndex, rowIndex);
                    } else if (event instanceof TablePropertyChangeEvent) {
                        TablePropertyChangeEvent tableEvent = (TablePropertyChangeEvent) event;
                        final int rowIndex = tableEvent.getRowIndex();
                        // Type 1 inserts the row and scrolls to it, type 2 deletes it, type 3
                        // refreshes all data, and any other type is ignored.
                        if (tableEvent.getType() == 1) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    AccessPointsTableModel.this.fireTableRowsInserted(rowIndex, rowIndex);
                                    table.scrollRectToVisible(table.getCellRect(rowIndex, 0, true));
                                }
                            });
                        } else if (tableEvent.getType() == 2) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    int row = rowIndex;
                                    AccessPointsTableModel.this.fireTableRowsDeleted(row, row);
                                }
                            });
                        } else if (tableEvent.getType() == 3) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    AccessPointsTableModel.this.fireTableDataChanged();
                                }
                            });
                        }
                    } else {
                        // An event of any other class refreshes the whole table.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                AccessPointsTableModel.this.fireTableDataChanged();
                            }
                        });
                    }
                }
            });
        }

        public int getColumnCount() {
            return 5;
        }

        /**
         * The count is read live from the server, so it changes as soon as the server's list does,
         * even before the deferred notifications run.
         */
        public int getRowCount() {
            return accessPointProxyServer.getAccessPointProxy().length;
        }

        public String getColumnName(int col) {
            return tableHeaders[col];
        }

        /**
         * The id and name columns are never editable; availability depends on the proxy,
         * connection also needs the access point to be available, and the default column is always
         * editable.
         */
        public boolean isCellEditable(int row, int col) {
            AccessPointProxy accessPointProxy = accessPointProxyServer.getAccessPointProxyByIndex(row);
            if (col == 2) {
                return isAvailabilityWritable(accessPointProxy);
            } else if (col == 3) {
                return isConnectedWritable(accessPointProxy);
            } else if (col == 4) {
                return true;
            }
            return false;
        }

        /**
         * Column 2 sets availability and notifies, and then also disconnects if the access point
         * is now unavailable but still connected. Column 3 sets the connection state and notifies.
         * Column 4 makes this row's access point the default. An exception from a step skips only
         * that step's notification and is not passed on.
         */
        public void setValueAt(Object value, int row, int col) {
            if (col == 2 && value instanceof Boolean) {
                AccessPointProxy proxy = accessPointProxyServer.getAccessPointProxyByIndex(row);
                int id = proxy.getAccessPointInfo().getId();
                boolean available = ((Boolean) value).booleanValue();
                try {
                    trySetBoolProperty(AVAILABLE_PROPERTY, proxy, available);
                    notifyAvailableValueChanged(id, available);
                } catch (Exception e) {
                }
                AccessPoint accessPoint = proxy.getAccessPointInfo();
                // An unavailable access point cannot stay connected
                if (!accessPoint.isAvailable() && accessPoint.isConnected()) {
                    try {
                        trySetBoolProperty(CONNECTED_PROPERTY, proxy, false);
                        notifyConnectedValueChanged(id, false);
                    } catch (Exception e) {
                    }
                }
            } else if (col == 3 && value instanceof Boolean) {
                try {
                    AccessPointProxy proxy = accessPointProxyServer.getAccessPointProxyByIndex(row);
                    int id = proxy.getAccessPointInfo().getId();
                    boolean connected = ((Boolean) value).booleanValue();
                    trySetBoolProperty(CONNECTED_PROPERTY, proxy, connected);
                    notifyConnectedValueChanged(id, connected);
                } catch (Exception e) {
                }
            } else if (col == 4 && value instanceof JRadioButton) {
                // The default is set by this row's id whatever the button's own state is.
                JRadioButton button = (JRadioButton) value;
                AccessPointProxy proxy = accessPointProxyServer.getAccessPointProxyByIndex(row);
                int id = proxy.getAccessPointInfo().getId();
                accessPointProxyServer.setDefaultAccessPoint(id);
            }
        }

        /**
         * Only an AccessPointGuiProxy can report availability as writable; any other proxy is
         * read-only.
         */
        private boolean isAvailabilityWritable(AccessPointProxy proxy) {
            if (proxy instanceof AccessPointGuiProxy) {
                return ((AccessPointGuiProxy) proxy).isAvailableWritable();
            }
            return false;
        }

        private boolean isConnectedWritable(AccessPointProxy proxy) {
            if (proxy instanceof AccessPointGuiProxy) {
                return proxy.getAccessPointInfo().isAvailable() && ((AccessPointGuiProxy) proxy).isConnectedWritable();
            }
            return false;
        }

        /**
         * Introspects the proxy's runtime class and invokes the setter of each property whose name
         * matches, with the boxed boolean. With no match nothing happens; a matching property
         * without a setter ends in an exception, which setValueAt catches.
         */
        private void trySetBoolProperty(String propName, AccessPointProxy object, boolean propValue) throws Exception {
            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor descriptor : descriptors) {
                if (propName.equals(descriptor.getName())) {
                    Method writeMethod = descriptor.getWriteMethod();
                    writeMethod.invoke(object, Boolean.valueOf(propValue));
                }
            }
        }

        /**
         * Boolean columns 2 and 3 get JTable's checkbox rendering and editing, column 4 the radio
         * button, and the others the default class from the superclass.
         */
        public Class<?> getColumnClass(int col) {
            if (col == 2 || col == 3) {
                return Boolean.class;
            } else if (col == 4) {
                return JRadioButton.class;
            } else {
                return super.getColumnClass(col);
            }
        }

        /**
         * Column 4 yields a new JRadioButton on every call, selected when the access point is the
         * default; the editor and renderer use it as is.
         */
        public Object getValueAt(int row, int col) {
            AccessPointProxy accessPointProxy = accessPointProxyServer.getAccessPointProxyByIndex(row);
            switch (col) {
            case 0:
                return Integer.valueOf(accessPointProxy.getAccessPointInfo().getId());
            case 1:
                return accessPointProxy.getAccessPointInfo().getName();
            case 2:
                return Boolean.valueOf(accessPointProxy.getAccessPointInfo().isAvailable());
            case 3:
                return Boolean.valueOf(accessPointProxy.getAccessPointInfo().isConnected());
            case 4:
                return new JRadioButton("", accessPointProxy.getAccessPointInfo().isDefault());
            default:
                assert false;
                return null;
            }
        }
    }

    /**
     * Uses the radio button from the cell value as the editor component and listens for its state
     * change. The first change stops editing at once, so JTable calls getCellEditorValue and then
     * setValueAt with the button, and the model makes that row the default. The listener is
     * removed in getCellEditorValue so the button reports only that one edit.
     */
    static class ButtonEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

        private AbstractButton button;

        private JTable table;

        public ButtonEditor() {
            // Do Nothing
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable accessPointsTable, Object value, boolean isSelected, int row, int column) {
            button = (AbstractButton) value;
            table = accessPointsTable;
            button.addItemListener(this);
            return (Component) value;
        }

        /* (non-Javadoc)
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        public Object getCellEditorValue() {
            button.removeItemListener(this);
            return button;
        }

        /* (non-Javadoc)
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        public void itemStateChanged(ItemEvent event) {
            // The table is repainted so every row's radio button is rebuilt from the new default
            // state.
            super.fireEditingStopped();
            table.repaint();
        }

    }

    /**
     * Returns the cell value itself as the component, which for column 4 is the JRadioButton built
     * by getValueAt.
     */
    static class ButtonTableCellRenderer implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable accessPointsTable, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            return (Component) value;
        }
    }

}
