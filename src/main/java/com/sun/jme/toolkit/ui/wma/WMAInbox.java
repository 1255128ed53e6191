package com.sun.jme.toolkit.ui.wma;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.jme.toolkit.wmatool.api.MMS;
import com.sun.jme.toolkit.wmatool.api.MMS.AddressType;
import com.sun.jme.toolkit.wmatool.api.Message;
import com.sun.jme.toolkit.wmatool.api.MessagePart;
import com.sun.jme.toolkit.wmatool.api.SMS;
import com.sun.jme.toolkit.wmatool.api.SinglePartMessage.EncodingType;
import com.sun.jme.toolkit.wmatool.impl.MMSImpl;
import com.sun.jme.toolkit.wmatool.impl.SMSImpl;
import com.sun.jme.toolkit.wmatool.impl.SimpleMessage;
import com.sun.kvem.midp.io.j2se.wma.client.WMAClientBridge;
import com.sun.kvem.midp.io.j2se.wma.client.WmaClient;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Displays the incoming SMS and MMS messages. Receives the incoming messages and manages the WMA "message received"
 * broadcast events.
 */
public class WMAInbox extends LocalizedAction implements WmaClient.MessageListener, WMAClientBridge.WMAInboxAccessor {
   private final static String       WMA_INBOX_UI_KEY            = "WMA.INBOX";
   private final static String       CONTENTS_UI_KEY             = "CONTENTS";
   private final static String       BINARY_UI_KEY               = "BINARY";
   private final static String       MULTIPART_UI_KEY            = "MULTIPART";
   private final static String       TABLE_UI_KEY                = "TABLE";
   private final static String       MESSAGES_UI_KEY             = "MESSAGES";
   private final static String       COLUMN_UI_KEY               = "COLUMN";
   private final static String       BUTTON_UI_KEY               = "BUTTON";
   private final static String       TOOLTIP_UI_KEY              = "TOOLTIP";
   private final static String       WIDTH_UI_KEY                = "WIDTH";
   private final static String       SINGLE_UI_KEY               = "SINGLE";
   private final static String       PLURAL_UI_KEY               = "PLURAL";
   private final static String       NOT_DISPLAYABLE_UI_KEY      = "NOT_DISPLAYABLE";
   private final static String       ENCODING_UI_KEY             = "ENCODING";
   private final static String       UCS2_UI_KEY                 = "UCS2";
   private final static String       GSM7_UI_KEY                 = "GSM7";
   private final static String       ADDRESS_UI_KEY              = "ADDRESS";
   private final static String       PARTS_UI_KEY                = "PARTS";
   private final static String       SAVE_UI_KEY                 = "SAVE";
   private final static String       TITLE_UI_KEY                = "TITLE";
   private final static String       OVERWRITE_UI_KEY            = "OVERWRITE";
   private final static String       ERROR_UI_KEY                = "ERROR";
   private final static String       CLOSE_BUTTON_ID             = "CLOSE";
   private final static String       CLEAR_BUTTON_ID             = "CLEAR";
   private static final String       HELP_BUTTON_ID              = "HELP";
   /**
    * The event code to inform about a new message.
    */
   private static final int          BRIDGE_EVENT_INBOX_NEW_MESSAGE = 9000;
   /**
    * The event code to inform about messages cleared.
    */
   private static final int          BRIDGE_EVENT_INBOX_CLEAR    = 9001;
   /**
    * The default size of the inbox dialog.
    */
   private static final Dimension    DEFAULT_DIALOG_SIZE         = new Dimension(500, 500);
   /**
    * The logger instance.
    */
   private static final Logger       LOGGER                      = Logger.getLogger(WMAInbox.class);
   /**
    * The window to be used as the parent to the inbox dialog.
    */
   private Window                    parentWindow;
   /**
    * The WMA client bridge instance.
    */
   private WMAClientBridge           wmaClientBridge;
   /**
    * The EventBridge instance.
    */
   private EventManagerSpi           eventBridge;
   /**
    * Queues the inbox change notifications to be passed to the EventBridge instance by a separate thread.
    */
   private LinkedBlockingQueue<Integer> notificationQueue           = new LinkedBlockingQueue<Integer>();
   /**
    * The thread reading the {@link #notificationQueue} and sending the recipient notifications.
    */
   private Thread                    notificationQueuePollingThread = null;
   /**
    * The description of the file for storing the contents of received messages.
    */
   private File                      messagesFileDescriptor;
   /**
    * The file for storing the contents of received messages.
    */
   private RandomAccessFile          messagesFile;
   /**
    * The table with the list of messages in the inbox.
    */
   private JTable                    messagesTable;
   /**
    * The modeless inbox dialog.
    */
   private JDialog                   messagesDialog;
   /**
    * The "Clear" button instance.
    */
   private JButton                   clearButton;
   /**
    * The panel displaying the message contents.
    */
   private JPanel                    viewPanel                   = new JPanel(new BorderLayout());
   /**
    * The sub-panel displaying the selected MMS messages parts contents.
    */
   private JPanel                    mmsPartViewPanel            = new JPanel(new BorderLayout());
   /**
    * The table containing the list of selected MMS message parts.
    */
   private JTable                    partsTable;
   /**
    * The list of message handlers for the messages present in the inbox. The list has the same order as the messages are
    * added to it.
    */
   private List<WMAMessageHandler>   messageHandlers             = new ArrayList<WMAMessageHandler>();
   /**
    * The directory for saving the contents of message parts.
    */
   private File                      saveDir                     = new File(System.getProperty("user.home"));
   /**
    * Keeps the last location of the MMS contents splitter, restored when an MMS panel is shown again.
    */
   private int                       lastMMSSplitterLocation     = -1;
   /**
    * The action to cause the online help to be displayed.
    */
   private Action                    helpTopicsAction;
   
   /**
    * Gets the UI string associated with the specified key hierarchy.
    * @param keys the key parts.
    * @return the UI string.
    */
   private static String getUiString(String... keys) {
      // Key parts are joined with dots. For example, ("WMA.INBOX", "TABLE", "PARTS", "COLUMN",
      // "3") gives "WMA.INBOX.TABLE.PARTS.COLUMN.3". A missing key gives an empty string instead
      // of an exception.
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < keys.length; i++) {
         if (i > 0) {
            builder.append(".");
         }
         builder.append(keys[i]);
      }
      try {
         return ToolkitResources.getBundle().getString(builder.toString());
      }
      catch (MissingResourceException e) {
         return "";
      }
   }
   
   /**
    * Sets the WMA client bridge and registers this inbox at it.
    * @param wmaClientBridge the WMA client bridge.
    */
   public void setWmaClientBridge(WMAClientBridge wmaClientBridge) {
      this.wmaClientBridge = wmaClientBridge;
      if (wmaClientBridge != null) {
         wmaClientBridge.setInbox(this);
      }
   }
   
   /**
    * Sets the action opening the online help.
    * @param helpTopicsAction the action.
    */
   public void setHelpTopicsAction(Action helpTopicsAction) {
      this.helpTopicsAction = helpTopicsAction;
   }
   
   /**
    * Sets the reference to the EventBridge instance. It is used for the inbox change notifications.
    * @param eventBridge the EventBridge instance.
    */
   public void setEventBridge(EventManagerSpi eventBridge) {
      this.eventBridge = eventBridge;
   }
   
   /**
    * Creates the messages file and starts the thread sending the inbox change notifications.
    */
   public void start() {
      try {
         // If the temporary file cannot be created, the messages file stays null. Messages are
         // still listed, but their payloads are not kept.
         messagesFileDescriptor = File.createTempFile("wma_messages", ".mesdk");
         messagesFile = new RandomAccessFile(messagesFileDescriptor, "rw");
      }
      catch (IOException e) {
         LOGGER.error("Cannot create messages storage", e);
      }
      if (eventBridge != null) {
         notificationQueuePollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
               while (!Thread.currentThread().isInterrupted()) {
                  Integer integer;
                  try {
                     integer = notificationQueue.take();
                  }
                  catch (InterruptedException e) {
                     break;
                  }
                  if (integer != null) {
                     LOGGER.debug("Notify of WMA Inbox change with code " + integer);
                     eventBridge.injectSystemEvent(integer);
                  }
               }
            }
         }, "WMA Inbox Notification Thread");
         notificationQueuePollingThread.start();
      }
   }
   
   /**
    * Stops the notification thread, disposes the dialog, closes and deletes the messages file.
    */
   public void stop() {
      if (notificationQueuePollingThread != null) {
         // Interrupting wakes the notification thread if it is blocked in take().
         notificationQueuePollingThread.interrupt();
      }
      if (messagesDialog != null) {
         messagesDialog.dispose();
      }
      if (messagesFile != null) {
         try {
            messagesFile.close();
         }
         catch (IOException e) {
            LOGGER.error("Cannot close messages storage", e);
         }
      }
      if (messagesFileDescriptor != null) {
         // If the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
         if (!messagesFileDescriptor.delete()) {
            messagesFileDescriptor.deleteOnExit();
         }
      }
   }
   
   /**
    * Sets the parent window to be used for the inbox dialog.
    * @param parentWindow the parent window.
    */
   public void setParentWindow(Window parentWindow) {
      this.parentWindow = parentWindow;
   }
   
   /**
    * Creates the inbox dialog.
    */
   private void createUI() {
      // Create table
      AbstractTableModel messagesModel = new AbstractTableModel() {
         @Override
         public String getColumnName(int i) {
            return getUiString(WMA_INBOX_UI_KEY, TABLE_UI_KEY, MESSAGES_UI_KEY, COLUMN_UI_KEY, i + "");
         }
         
         @Override
         public Class<?> getColumnClass(int i) {
            // Column 2 reports Timestamp so the sorter compares the values chronologically, not as
            // text.
            return i == 2 ? Timestamp.class : String.class;
         }
         
         @Override
         public Object getValueAt(int row, int col) {
            // Rows outside the list give null, which the renderers draw as an empty cell.
            if (row < getRowCount() && row >= 0) {
               WMAMessageHandler handler = messageHandlers.get(row);
               switch (col) {
                  case 0:
                     return handler.getType();
                  case 1:
                     return handler.getFromAddress();
                  case 2:
                     return new Timestamp(handler.getTimestamp());
                  case 3:
                     return handler.getSubject();
                  case 4:
                     return handler.getDisplayEncoding();
                  case 5:
                     return handler.getShortContents();
               }
            }
            return null;
         }
         
         @Override
         public int getRowCount() {
            return messageHandlers.size();
         }
         
         @Override
         public int getColumnCount() {
            return 6;
         }
         
         @Override
         public boolean isCellEditable(int row, int col) {
            return false;
         }
      };
      InboxTableCellRenderer cellRenderer = new InboxTableCellRenderer() {
         @Override
         protected boolean isCellReadOnly(int row, int coll) {
            // Only the short-contents column is shaded, and only for messages whose short contents
            // are a placeholder (binary SMS, any MMS).
            return coll == 5 && row >= 0 && row <= messageHandlers.size() && !messageHandlers.get(row).isActualShortContentsDisplayed();
         }
      };
      messagesTable = new JTable(messagesModel) {
         @Override
         public TableCellRenderer getCellRenderer(int row, int column) {
            return cellRenderer;
         }
         
         // Painting goes through getCellRenderer above. This override supplies the component used
         // where Swing looks up a renderer by column class.
         @Override
         public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
            return new AccessibleInboxTableCellRenderer();
         }
      };
      messagesTable.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MESSAGE_TABLE" ,"A11Y_NAME"));
      messagesTable.setAutoCreateRowSorter(true);
      // Toggling once on column 2 starts the table in ascending timestamp order.
      messagesTable.getRowSorter().toggleSortOrder(2); // Sort by timestamp initially
      prepareTable(messagesTable);
      setDefaultColumnWidth(messagesTable, MESSAGES_UI_KEY);
      messagesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            displaySelectedRowContents();
         }
      });
      
      JScrollPane messagesTablePanel =  new JScrollPane(messagesTable);
      // The table keeps at least 100 pixels of height when the divider is moved.
      messagesTablePanel.setPreferredSize(new Dimension(messagesTablePanel.getPreferredSize().width, 100));
      messagesTablePanel.setMinimumSize(messagesTablePanel.getPreferredSize());
      viewPanel.setMinimumSize(new Dimension(viewPanel.getMinimumSize().width, 100));
      viewPanel.setPreferredSize(viewPanel.getMinimumSize());
      
      final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, 
            messagesTablePanel, viewPanel);
      splitPane.addAncestorListener(new AncestorListener() {
         public void ancestorRemoved(AncestorEvent evt) {
         }
         public void ancestorMoved(AncestorEvent evt) {
         }
         // The proportional divider location is applied once the split pane is in the displayed
         // hierarchy and has a size. The listener then removes itself, so the user's later divider
         // moves are kept.
         public void ancestorAdded(AncestorEvent evt) {
            splitPane.setDividerLocation(0.4);
            splitPane.removeAncestorListener(this);
         }
      });
      // A resize weight of 0 gives extra height to the message view, not to the message table.
      splitPane.setResizeWeight(0);
      messagesDialog = new JDialog(parentWindow, getUiString(WMA_INBOX_UI_KEY), Dialog.ModalityType.MODELESS);
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      buttonPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, buttonPanel.getBackground().darker()), 
            BorderFactory.createMatteBorder(1, 0, 0, 0, buttonPanel.getBackground().brighter())));
      final AbstractAction closeAction = new AbstractAction() {
         public void actionPerformed(ActionEvent evt) {
            // Closing only hides the dialog, so it and its state are reused on the next open. It
            // is disposed only in stop.
            messagesDialog.setVisible(false);
         }
      };
      JRootPane root = messagesDialog.getRootPane();
      root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAction);
      root.getActionMap().put(closeAction, closeAction);
      messagesDialog.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            closeAction.actionPerformed(null);
         }
      });
      JButton closeButton = createButton(CLOSE_BUTTON_ID, closeAction);
      JButton helpButton = createButton(HELP_BUTTON_ID, helpTopicsAction);
      clearButton = createButton(CLEAR_BUTTON_ID, new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // Clearing holds the same lock as adding, so a message cannot arrive between emptying
            // the list and truncating the file. The discarded handlers' file offsets are never
            // read again.
            synchronized (messageHandlers) {
               messageHandlers.clear();
               if (messagesFile != null) {
                  synchronized (messagesFile) {
                     try {
                        messagesFile.setLength(0);
                     }
                     catch (IOException e) {
                        LOGGER.error("Cannot clear messages file", e);
                     }
                  }
               }
               // Adding to the queue hands the bridge notification to the notification thread
               // instead of calling the event bridge from this thread.
               notificationQueue.add(BRIDGE_EVENT_INBOX_CLEAR);
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     messagesTable.getRowSorter().allRowsChanged();
                     clearButton.setEnabled(false);
                  }
               });
            }
         }
      });
      // The initial state reflects messages that arrived before the dialog was first created.
      synchronized (messageHandlers) {
         clearButton.setEnabled(!messageHandlers.isEmpty());
      }
      // Clear and Close are given the same width, the larger of the two preferred widths.
      int maxButtonWidth = Math.max(clearButton.getPreferredSize().width, closeButton.getPreferredSize().width);
      closeButton.setPreferredSize(new Dimension(maxButtonWidth, closeButton.getPreferredSize().height));
      closeButton.setMinimumSize(closeButton.getPreferredSize());
      clearButton.setPreferredSize(new Dimension(maxButtonWidth, clearButton.getPreferredSize().height));
      clearButton.setMinimumSize(clearButton.getPreferredSize());
      // The glue column takes all extra width, which keeps the buttons right-aligned.
      buttonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
      buttonPanel.add(clearButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
      buttonPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      JPanel southPanel = new JPanel(new GridBagLayout());
      southPanel.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
      southPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
      messagesDialog.setContentPane(southPanel);
      messagesDialog.setResizable(true);
      messagesDialog.setSize(DEFAULT_DIALOG_SIZE);
      messagesDialog.setMinimumSize(DEFAULT_DIALOG_SIZE);
      WindowUtils.placeNextTo(messagesDialog, parentWindow);
      // The window close button does nothing by itself. The window listener above routes it
      // through the same hide action as Escape.
      messagesDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      southPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F1"), "helpTopicsAction");
      southPanel.getActionMap().put("helpTopicsAction", helpTopicsAction);
   }
   
   /**
    * Sets the default column widths to be displayed initially for the specified table.
    * @param table the table whose column widths are to be set.
    * @param tableKeyPart the part of the resource bundle key identifying the table whose columns are to be displayed.
    * @param noresizeColumns indices of the columns which are not resizeable. Such columns will have a fixed
    * non-resizeable width, it will not be possible to stretch or shrink it dragging.
    */
   private void setDefaultColumnWidth(JTable table, String tableKeyPart, int... noresizeColumns) {
      TableColumnModel columnModel = table.getColumnModel();
      for (int i = 0; i < columnModel.getColumnCount(); i++) {
         // Every column must have a numeric WIDTH entry. A missing one yields an empty string, and
         // parseInt throws NumberFormatException.
         int width = Integer.parseInt(getUiString(WMA_INBOX_UI_KEY, TABLE_UI_KEY, tableKeyPart, COLUMN_UI_KEY, i + "", WIDTH_UI_KEY));
         columnModel.getColumn(i).setPreferredWidth(width);
      }
      if (noresizeColumns != null) {
         for (int column : noresizeColumns) {
            // Given indices are model column positions at creation time. For the parts table this
            // fixes column 5, the Save buttons.
            columnModel.getColumn(column).setResizable(false);
         }
      }
   }
   
   /**
    * Prepares the table instance for usage.
    * @param table the table instance.
    */
   private void prepareTable(JTable table) {
      table.setAutoCreateColumnsFromModel(true);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Cell selection with column selection turned off, in single-selection mode, lets exactly
      // one cell be the target. For the parts table, that is how Space reaches a Save button.
      table.setCellSelectionEnabled(true);
      table.setColumnSelectionAllowed(false);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setShowGrid(false);
      table.setRowHeight(table.getRowHeight() + 1);
      table.setShowVerticalLines(true);
      table.setIntercellSpacing(new Dimension(1, 0));
      // Tab and Shift+Tab are made focus traversal keys, so they move focus out of the table
      // instead of between cells.
      table.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<KeyStroke>(Arrays.asList(
            new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0) })));
      table.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
                                  new HashSet<KeyStroke>(Arrays.asList(
                                        new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK) })));
   }

   /**
    * Called when the row contentes selection in the main table is changed. Displays the row contents depend on the
    * message type.
    */
   private void displaySelectedRowContents() {
      try {
         // The old content is removed before any early return, so an empty or out-of-range
         // selection leaves the view blank. The finally block relayouts the view in every case.
         viewPanel.removeAll();
         int row = messagesTable.getSelectedRow();
         WMAMessageHandler handler;
         synchronized (messageHandlers) {
            if (row < 0 || row >= messageHandlers.size()) {
               return;
            }
            // The selected row is a view index. It is mapped to the model because the row sorter
            // may order the view differently from the list.
            handler = messageHandlers.get(messagesTable.convertRowIndexToModel(row));
         }
         byte[] payload = handler.getPayload();
         JComponent contentPanel = null;
         if (handler instanceof SMSMessageHandler) {
            EncodingType encoding = ((SMSMessageHandler) handler).getEncoding();
            String contents;
            boolean wordWrap = false;
            if (encoding == null) {
               StringBuilder builder = new StringBuilder();
               for (int i = 0; i < payload.length; i++) {
                  if (i > 0) {
                     builder.append(" ");
                  }
                  // Each byte is masked to 0..255 and shown as two upper-case hex digits separated
                  // by spaces. For example, bytes 10 and -1 give "0A FF".
                  String value = Integer.toHexString(payload[i] & 0xFF).toUpperCase();
                  if (value.length() == 1) {
                     builder.append("0");
                  }
                  builder.append(value);
               }
               contents = builder.toString();
               // Only the hex dump wraps, because it is a single long line. Decoded text keeps its
               // own line breaks.
               wordWrap = true;
            }
            else {
               contents = SimpleMessage.binaryToText(payload, encoding);
            }
            JTextArea textDisplayArea = new JTextArea(contents);
            textDisplayArea.setLineWrap(wordWrap);
            textDisplayArea.setWrapStyleWord(true);
            textDisplayArea.setEditable(false);
            textDisplayArea.setFont(viewPanel.getFont());
            textDisplayArea.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, encoding == null ? "SMS_BINARY" : "SMS_TEXT", "A11Y_NAME"));
            contentPanel = new JScrollPane(textDisplayArea);
         }
         else if (handler instanceof MMSMessageHandler) {
            contentPanel = createMMSPanel((MMSMessageHandler) handler);
         }
         if (contentPanel != null) {
            viewPanel.add(contentPanel, BorderLayout.CENTER);
         }
      }
      finally {
         viewPanel.revalidate();
         viewPanel.repaint();
      }
   }
   
   /**
    * Creates the panel for displaying the contents of an MMS message.
    * @param handler the MMS message handler.
    * @return the panel for displaying the contenst.
    */
   private JSplitPane createMMSPanel(MMSMessageHandler handler) {
      // Create and fill the table of addresses
      MMS mms = handler.getMMS();
      JPanel addressesPanel = new JPanel(new GridBagLayout());
      for (AddressType type : AddressType.values()) {
         List<String> addresses = mms.getAddresses(type);
         if (addresses != null && !addresses.isEmpty()) {
            JLabel addressTitleLabel = new JLabel(getUiString(WMA_INBOX_UI_KEY, ADDRESS_UI_KEY, type.name()));
            addressTitleLabel.setFont(addressTitleLabel.getFont().deriveFont(Font.BOLD));
            addressesPanel.add(addressTitleLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            StringBuilder addressesBuilder = new StringBuilder();
            boolean isFirst = true;
            for (String address : addresses) {
               if (!isFirst) {
                  addressesBuilder.append(", ");
               }
               isFirst = false;
               addressesBuilder.append(address);
            }
            JTextArea addressesTextArea = new JTextArea(addressesBuilder.toString());
            addressesTextArea.setEditable(false);
            addressesTextArea.setOpaque(false);
            addressesTextArea.setLineWrap(true);
            addressesTextArea.setWrapStyleWord(true);
            addressesTextArea.setRows(1);
            addressesTextArea.setColumns(1);
            addressesTextArea.setFont(addressTitleLabel.getFont().deriveFont(Font.PLAIN));
            addressesTextArea.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MMS_ADDRESSES" ,"A11Y_NAME"));
            JScrollPane addressScroll = new JScrollPane(addressesTextArea);
            addressScroll.setBorder(null);
            addressesPanel.add(addressScroll, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
         }
      }
      // Create and fill the table of parts
      InboxTableCellRenderer buttonCellRenderer = new InboxTableCellRenderer();
      // The parts table and its listeners are created only once. Later MMS messages only replace
      // the model's part list, so the listeners are never added twice.
      if (partsTable == null) {
         partsTable = new JTable(new PartsTableModel(mms.getParts())) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
               return buttonCellRenderer;
            }
            @Override
            public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
               return new AccessibleInboxTableCellRenderer();
            }
         };
         partsTable.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MMS_PARTS" ,"A11Y_NAME"));
         class ButtonMouseAdapter extends MouseAdapter {
            JButton lastPressedButton = null;
            JButton lastRolloverButton = null;
            
            /**
             * Forwards the specified mouse event to the corresponding button instance inside the table.
             * @param event the mouse event.
             */
            private void forwardMouseEvent(MouseEvent event) {
               JButton button;
               // A release always goes to the button that received the press, even if the mouse
               // has moved to another cell, so that button's pressed state is ended. The pressed
               // button is forgotten at the same time.
               if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                  button = lastPressedButton;
                  lastPressedButton = null;
               }
               else {
                  button = getButton(event);
               }
               if (button == null) {
                  return;
               }
               MouseEvent newEvent = SwingUtilities.convertMouseEvent(partsTable, event, button);
               // The forwarded event is moved to the centre of the button so that the button sees
               // it as inside its own bounds, wherever the click fell within the cell.
               newEvent.translatePoint(button.getWidth() / 2 - newEvent.getX(), button.getHeight() / 2 - newEvent.getY());
               if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                  lastPressedButton = button;
               }
               button.dispatchEvent(newEvent);
               partsTable.repaint();
            }
            
            /**
             * Gets the button located at the specified event coordinates.
             * @param event mouse event containing coordinates.
             * @return the button instance or <code>null</code> if there is no button there.
             */
            private JButton getButton(MouseEvent event) {
               TableColumnModel colModel = partsTable.getColumnModel();
               Point point = event.getPoint();
               int col = colModel.getColumnIndexAtX(point.x);
               int row = partsTable.rowAtPoint(point);
               if (row < partsTable.getRowCount() && row >= 0 &&
                   col < partsTable.getColumnCount() && col >= 0) {
                  Object value = partsTable.getValueAt(row, col);
                  if (!(value instanceof JButton)) {
                     return null;
                  }
                  return (JButton) value;
               }
               return null;
            }
            
            /**
             * If the mouse has been pressed on a button and is now being dragged, tells the button whether the mouse
             * is still over it.
             * @param event mouse event.
             */
            @Override
            public void mouseDragged(MouseEvent event) {
               // While a button is held, entering and leaving its cell is reported to it as
               // ENTERED and EXITED, so releasing outside the button does not fire its action.
               JButton currButton = getButton(event);
               if (lastPressedButton != null) {
                  if (currButton == lastPressedButton) {
                     lastPressedButton.dispatchEvent(new MouseEvent(lastPressedButton, MouseEvent.MOUSE_ENTERED, event.getWhen(), 0, 0, 0, 0, false));
                  }
                  else {
                     lastPressedButton.dispatchEvent(new MouseEvent(lastPressedButton, MouseEvent.MOUSE_EXITED, event.getWhen(), 0, 0, 0, 0, false));
                  }
                  partsTable.repaint();
               }
            }
            
            /**
             * Forwards the mouse rollover event to the corresponding button.
             * @param event the mouse event.
             */
            @Override
            public void mouseMoved(MouseEvent event) {
               JButton currButton = getButton(event);
               // Rollover only changes when the pointer crosses into a different cell. The
               // previous button gets EXITED before the new one gets ENTERED.
               if (lastRolloverButton != currButton) {
                  mouseExited(event);
                  lastRolloverButton = currButton;
                  if (lastRolloverButton != null) {
                     lastRolloverButton.dispatchEvent(new MouseEvent(lastRolloverButton, MouseEvent.MOUSE_ENTERED, event.getWhen(), 0, 0, 0, 0, false));
                     partsTable.repaint();
                  }
               }
            }
            
            /**
             * Called when the mouse has entered some part of table. Handled as a mouse move.
             * @param event the mouse event.
             */
            @Override
            public void mouseEntered(MouseEvent event) {
               mouseMoved(event);
            }
            
            /**
             * The mouse has exited the table. Unlock the last rollover button if there was an one.
             * @param event mouse event.
             */
            @Override
            public void mouseExited(MouseEvent event) {
               if (lastRolloverButton != null) {
                  lastRolloverButton.dispatchEvent(new MouseEvent(lastRolloverButton, MouseEvent.MOUSE_EXITED, event.getWhen(), 0, 0, 0, 0, false));
                  lastRolloverButton = null;
                  partsTable.repaint();
               }
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
               forwardMouseEvent(e);
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
               forwardMouseEvent(e);
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
               forwardMouseEvent(e);
            }
         }
         ButtonMouseAdapter mouseListener = new ButtonMouseAdapter();
         partsTable.addMouseListener(mouseListener);
         partsTable.addMouseMotionListener(mouseListener);
         partsTable.addKeyListener(new KeyAdapter() {
            private JButton lastPressedButton;
            
            private void forwardKeyEvent(KeyEvent event) {
               // Only an unmodified Space is forwarded. All other keys keep their normal table
               // navigation.
               if (event.getKeyCode() == KeyEvent.VK_SPACE && event.getModifiers() == 0) {
                  JButton curButton = getButton();
                  if (event.getID() == KeyEvent.KEY_RELEASED) {
                     // If Space is released on a different cell than the one where it was pressed,
                     // the first button is disarmed so it does not fire. The release is then
                     // delivered to that first button.
                     if (curButton != lastPressedButton && lastPressedButton != null) {
                        lastPressedButton.getModel().setArmed(false);
                     }
                     curButton = lastPressedButton;
                     lastPressedButton = null;
                  }
                  else {
                     lastPressedButton = curButton;
                  }
                  if (curButton != null) {
                     curButton.dispatchEvent(event);
                     partsTable.repaint();
                  }
               }
            }
            
            private JButton getButton() {
               int row = partsTable.getSelectedRow();
               int col = partsTable.getSelectedColumn();
               if (row < partsTable.getRowCount() && row >= 0 &&
                   col < partsTable.getColumnCount() && col >= 0) {
                  Object value = partsTable.getValueAt(row, col);
                  if (!(value instanceof JButton)) {
                     return null;
                  }
                  return (JButton) value;
               }
               return null;
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
               forwardKeyEvent(e);
            }
            
            @Override
            public void keyReleased(KeyEvent e) {
               forwardKeyEvent(e);
            }
         });
         prepareTable(partsTable);
         setDefaultColumnWidth(partsTable, PARTS_UI_KEY, 5);
         partsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
               displaySelectedPartContents();
            }
         });
         partsTable.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
               // When the table gains focus with no selection, the first cell is selected so that
               // Space has a target and the focus border is drawn.
               if (partsTable.getSelectedRow() < 0 && partsTable.getRowCount() > 0) {
                  partsTable.getSelectionModel().setSelectionInterval(0, 0);
                  partsTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
               }
            }
         });
      }
      else {
         ((PartsTableModel) partsTable.getModel()).setParts(mms.getParts());
      }
      JScrollPane partsScrollPane = new JScrollPane(partsTable);
      addressesPanel.add(partsScrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      partsScrollPane.setMinimumSize(new Dimension(partsScrollPane.getPreferredSize().width, 100));
      mmsPartViewPanel.setMinimumSize(new Dimension(mmsPartViewPanel.getMinimumSize().width, 50));
      final JSplitPane mmsContentsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, 
            addressesPanel, mmsPartViewPanel);
      mmsContentsSplitPane.addAncestorListener(new AncestorListener() {
         // The divider position is saved when the MMS panel is removed from the view (each new
         // selection clears the view panel). The next MMS panel then opens at the same position.
         public void ancestorRemoved(AncestorEvent evt) {
            lastMMSSplitterLocation = mmsContentsSplitPane.getDividerLocation();
         }
         public void ancestorMoved(AncestorEvent evt) {
         }
         public void ancestorAdded(AncestorEvent evt) {
            // The first MMS panel is split at half its height. Later panels reuse the last saved
            // position in pixels.
            if (lastMMSSplitterLocation < 0) {
               mmsContentsSplitPane.setDividerLocation(0.5);
            }
            else {
               mmsContentsSplitPane.setDividerLocation(lastMMSSplitterLocation);
               mmsContentsSplitPane.setLastDividerLocation(lastMMSSplitterLocation);
            }
         }
      });
      mmsContentsSplitPane.setResizeWeight(0);
      return mmsContentsSplitPane;
   }
   
   /**
    * Called when the table with MMS message parts selection is changed and a new MMS part is selected. This method
    * displays the contents of the selected part.
    */
   protected void displaySelectedPartContents() {
      try {
         mmsPartViewPanel.removeAll();
         MessagePart part = ((PartsTableModel) partsTable.getModel()).getPart(partsTable.getSelectedRow());
         if (part == null) {
            return;
         }
         String partMimeType = part.getMimeType();
         byte[] data = part.getContent();
         JComponent contentDisplayPanel = null;
         if ("text/plain".equals(partMimeType) || "text/html".equals(partMimeType)) {
            String encoding = part.getEncoding();
            String contents;
            if (encoding == null) {
               // With no declared charset, or an unsupported one, the platform default charset
               // decodes the text.
               contents = new String(data);
            }
            else {
               try {
                  contents = new String(data, encoding);
               }
               catch (UnsupportedEncodingException e) {
                  // Use default system encoding
                  contents = new String(data);
               }
            }
            if ("text/plain".equals(partMimeType)) {
               JTextArea textDisplayArea = new JTextArea(contents);
               textDisplayArea.setLineWrap(false);
               textDisplayArea.setEditable(false);
               textDisplayArea.setFont(mmsPartViewPanel.getFont());
               contentDisplayPanel = textDisplayArea;
               textDisplayArea.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MMS_PART_PLAIN", "A11Y_NAME"));
            }
            else {
               JEditorPane textDisplayArea = new JEditorPane(partMimeType, contents);
               textDisplayArea.setEditable(false);
               contentDisplayPanel = textDisplayArea;
               textDisplayArea.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MMS_PART_HTML", "A11Y_NAME"));
            }
         }
         else if (partMimeType != null && partMimeType.startsWith("image/")) {
            ImageIcon image = new ImageIcon(data);
            if (image.getImage() != null) {
               contentDisplayPanel = new JLabel(image);
               contentDisplayPanel.getAccessibleContext().setAccessibleName(getUiString(WMA_INBOX_UI_KEY, "MMS_PART_IMAGE", "A11Y_NAME"));
               // The label is made focusable so keyboard users can reach the image and hear its
               // accessible name.
               contentDisplayPanel.setFocusable(true);
            }
         }
         // If the data cannot be displayed, inform the user about this.
         if (contentDisplayPanel == null) {
            JLabel cannotDisplayLabel = new JLabel(getUiString(WMA_INBOX_UI_KEY, PARTS_UI_KEY, NOT_DISPLAYABLE_UI_KEY));
            cannotDisplayLabel.setHorizontalAlignment(JLabel.CENTER);
            contentDisplayPanel = cannotDisplayLabel;
            contentDisplayPanel.setFocusable(true);
         }
         mmsPartViewPanel.add(new JScrollPane(contentDisplayPanel), BorderLayout.CENTER);
      }
      finally {
         mmsPartViewPanel.revalidate();
         mmsPartViewPanel.repaint();
      }
   }
   
   /**
    * Checks if the SMS message received from the connected WMA client should be accepted by the inbox. Messages for
    * port 0 are always accepted; text messages for other ports only if the port is not registered at the client.
    *
    * @param transfer the opened SMS message transfer instance.
    * @return <code>true</code> if the message should be accepted, <code>false</code> otherwise.
    */
   private boolean canReceiveSMS(WmaClient.SMSMessageTransfer transfer) {
      // Messages for port 0 are always accepted. For any other port, the message must use a text
      // encoding, a client must be present, and that port must not be registered at the client. So
      // binary messages to a non-zero port always stay queued.
      int port = transfer.getDestPort();
      if (port == 0) {
         return true;
      }
      if (wmaClientBridge != null) {
         if (extractTextEncoding(transfer.getEncoding()) != null) {
            WmaClient client = wmaClientBridge.getClient();
            if (client != null) {
               return !client.isSMSPortRegistered(port);
            }
         }
      }
      return false;
   }
   
   /**
    * Converts the WMA client-specific textual representation of encoding to the corresponding enum value or returns
    * <code>null</code> if there is no such encoding present in the enum.
    * @param encoding the textual representation of the encoding.
    * @return the encoding value or <code>null</code> if there is no such encoding.
    */
   private EncodingType extractTextEncoding(String encoding) {
      // Only these two client encoding names map to text. Anything else, including null, means
      // binary.
      if ("gsm7bit".equals(encoding)) {
         return EncodingType.GSM7BIT;
      }
      else if ("ucs2".equals(encoding)) {
         return EncodingType.UCS2;
      }
      return null;
   }
   
   /**
    * Called when the new message is available in the connected WMA client.
    * @param transfer the opened transfer instance.
    * @return whether the message has been accepted by the inbox or left queued.
    */
   public WmaClient.IncomingMessageAction acceptIncomingMessage(WmaClient.MessageTransfer transfer) {
      if (transfer instanceof WmaClient.SMSMessageTransfer) {
         WmaClient.SMSMessageTransfer smsTransfer = (WmaClient.SMSMessageTransfer) transfer;
         if (canReceiveSMS(smsTransfer)) {
            SMSImpl message = new SMSImpl();
            message.setSourcePhoneNumber(smsTransfer.getSourceAddress());
            message.setSourcePort(smsTransfer.getSourcePort());
            message.setTimeStamp(smsTransfer.getTimestamp());
            message.setTextEncoding(extractTextEncoding(smsTransfer.getEncoding()));
            startMessageReceiving(message, smsTransfer);
            return WmaClient.IncomingMessageAction.ACCEPTED;
         }
      }
      else if (transfer instanceof WmaClient.MMSMessageTransfer) {
         WmaClient.MMSMessageTransfer mmsTransfer = (WmaClient.MMSMessageTransfer) transfer;
         // Only MMS messages with no destination application ID go to the inbox. Others are left
         // queued.
         if (mmsTransfer.getDestAppID() == null) {
            MMSImpl message = new MMSImpl();
            message.setReplyToAppId(mmsTransfer.getReplyToAppID());
            message.setSourcePhoneNumber(mmsTransfer.getSourceAddress());
            startMessageReceiving(message, mmsTransfer);
            return WmaClient.IncomingMessageAction.ACCEPTED;
         }
      }
      // Anything not taken by the inbox is reported as QUEUED so it stays with the client.
      return WmaClient.IncomingMessageAction.QUEUED;
   }
   
   /**
    * Starts receiving the message in a worker thread. 
    * @param msg the message descriptor.
    * @param messageTransfer the transfer instance.
    */
   private void startMessageReceiving(final Message msg, final WmaClient.MessageTransfer messageTransfer) {
      (new Thread(new Runnable() {
         @Override
         public void run() {
            byte[] messageData = messageTransfer.receiveMessage();
            // If no data arrive, the message has already been reported as accepted but is never
            // added to the inbox.
            if (messageData == null) {
               LOGGER.error("Cannot receive message");
               return;
            }
            try {
               if (msg instanceof SMS) {
                  SMS sms = (SMS) msg;
                  synchronized (messageHandlers) {
                     addMessageHandler(new SMSMessageHandler(sms.getSourcePhoneNumber(), sms.getTimeStamp(), messageData, sms.getSourcePort(), sms.getTextEncoding()));
                  }
               }
               else if (msg instanceof MMS) {
                  MMS mms = (MMS) msg;
                  // The MMS is parsed here only to get the subject and part count. The handler
                  // keeps the raw bytes, and getMMS parses them again on each display. A parse
                  // failure means no handler is added.
                  mms.parseData(messageData);
                  synchronized (messageHandlers) {
                     addMessageHandler(new MMSMessageHandler(mms.getSourcePhoneNumber(), mms.getTimeStamp(), messageData, 
                           mms.getReplyToAppId(), mms.getSubject(), mms.getParts().size()));
                  }
               }
            } 
            catch (IOException e) {
               LOGGER.error("Cannot parse received message", e);
            }
         }
      }, "WMA Message receiving Thread")).start();
   }

   /**
    * Adds the message handler while the message is arrived. The {@link #messageHandlers} list is modified, and the
    * notification about this event is added to the {@link #notificationQueue}.
    * @param handler the message handler.
    */
   private void addMessageHandler(WMAMessageHandler handler) {
      synchronized (messageHandlers) {
         // The index is taken inside the lock, so it is the model index of the handler added on
         // the next line.
         final int idx = messageHandlers.size();
         messageHandlers.add(handler);
         // One notification is queued per added message.
         notificationQueue.add(BRIDGE_EVENT_INBOX_NEW_MESSAGE);
         // Before the dialog exists there is no table to update. The table model reads the list
         // directly when the dialog is created, so messages received earlier still show.
         if (messagesTable != null) {
            // This runs on a receiving thread, so the table and button are updated on the Swing
            // event thread.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  // The row sorter is told about the new model row, because the table model fires
                  // no events of its own.
                  messagesTable.getRowSorter().rowsInserted(idx, idx);
                  int row = messagesTable.convertRowIndexToView(idx);
                  messagesTable.getSelectionModel().setSelectionInterval(row, row);
                  messagesTable.scrollRectToVisible(messagesTable.getCellRect(row, 0, true));
                  clearButton.setEnabled(true);
               }
            });
         }
      }
   }
   
   /**
    * Shows the inbox dialog, creating it on first use.
    */
   public void actionPerformed(ActionEvent e) {
      // The dialog is built on first use. Messages received before that are already in the list
      // and appear when it opens.
      if (messagesDialog == null) {
         createUI();
      }
      // An already visible dialog is only given focus, not shown again.
      if (messagesDialog.isVisible()) {
         messagesDialog.requestFocus();
      }
      else {
         messagesDialog.setVisible(true);
      }
   }

   /**
    * Crates the button having the corresponding action listener based on the resource bundle.
    * @param id the button identifier.
    * @param listener the action listener.
    * @return the button instance.
    */
   private JButton createButton(String id, ActionListener listener) {
      JButton button = new JButton();
      ToolkitResources.setLocalizedText(button, getUiString(WMA_INBOX_UI_KEY, BUTTON_UI_KEY, id));
      button.setToolTipText(getUiString(WMA_INBOX_UI_KEY, BUTTON_UI_KEY, id, TOOLTIP_UI_KEY));
      button.addActionListener(listener);
      return button;
   }

   /**
    * Called when the "Save" button in the parts table is pressed. Stores the message part content to the specified
    * file.
    * @param part the message part whose content is to be saved.
    */
   private void saveMessagePart(MessagePart part) {
      final String title = getUiString(WMA_INBOX_UI_KEY, PARTS_UI_KEY, SAVE_UI_KEY, TITLE_UI_KEY);
      JFileChooser fileChooser = new JFileChooser() {
         public void approveSelection() {
            File file = getSelectedFile();
            // Declining the overwrite returns without approving, so the chooser stays open for
            // another name.
            if (file.exists()) {
               int option = JOptionPane.showConfirmDialog(parentWindow, MessageFormat.format(
                     getUiString(WMA_INBOX_UI_KEY, PARTS_UI_KEY, SAVE_UI_KEY, OVERWRITE_UI_KEY), file.getAbsolutePath()), title, 
                     JOptionPane.YES_NO_OPTION);
               if (option != JOptionPane.YES_OPTION) {
                  return;
               }
            }
            super.approveSelection();
         }
      };
      fileChooser.setDialogTitle(title);
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.setCurrentDirectory(saveDir);
      String contentLocation = part.getContentLocation();
      if (contentLocation != null && contentLocation.trim().length() > 0) {
         // Only the last segment of the content location is suggested, placed in the last save
         // directory. For example, "images/logo.png" becomes "logo.png".
         fileChooser.setSelectedFile(new File(saveDir, new File(contentLocation).getName()));
      }
      if (fileChooser.showSaveDialog(parentWindow) == JFileChooser.APPROVE_OPTION) {
         File selectedFile = fileChooser.getSelectedFile();
         // The directory of a successful choice becomes the start directory for the next save.
         saveDir = selectedFile.getParentFile();
         FileOutputStream fos = null;
         try {
            try {
               fos = new FileOutputStream(selectedFile);
               fos.write(part.getContent());
            }
            finally {
               if (fos != null) {
                  fos.close();
               }
            }
         } 
         catch (IOException e) {
            LOGGER.error("Cannot save message part", e);
            JTextArea errorDisplayArea = new JTextArea(MessageFormat.format(getUiString(WMA_INBOX_UI_KEY, PARTS_UI_KEY, SAVE_UI_KEY, ERROR_UI_KEY), e.toString()));
            int errorAreaPreferredWidth = errorDisplayArea.getPreferredSize().width;
            errorDisplayArea.setFont(viewPanel.getFont());
            errorDisplayArea.setOpaque(false);
            errorDisplayArea.setEditable(false);
            errorDisplayArea.setLineWrap(true);
            errorDisplayArea.setWrapStyleWord(true);
            // The error text is capped at seven inches of screen width (672 pixels at 96 dpi).
            // Giving it an unbounded height makes the wrapped text area compute the height it
            // needs.
            errorDisplayArea.setSize(new Dimension(Math.min(errorAreaPreferredWidth, 7 * Toolkit.getDefaultToolkit().getScreenResolution()), Integer.MAX_VALUE));
            JOptionPane.showMessageDialog(parentWindow, errorDisplayArea, title, JOptionPane.ERROR_MESSAGE);
         } 
      }
   }
   
   /**
    * Gets the number of messages in the inbox without showing the UI.
    * @return the number of messages in the inbox without showing the UI.
    */
   public int getMessagesCount() {
      synchronized (messageHandlers) {
         return messageHandlers.size();
      }
   }

   /**
    * Gets the unique signature to identify the specified message in the inbox without showing the messages UI.
    * @param inboxIndex the index of the message.
    * @return the unique signature to identify the specified message in the inbox without showing the messages UI.
    */
   public String getMessageSignature(int inboxIndex) {
      synchronized (messageHandlers) {
         if (inboxIndex < 0 || inboxIndex >= messageHandlers.size()) {
            return null;
         }
         return messageHandlers.get(inboxIndex).getSignature();
      }
   }

   /**
    * Gets the payload of the message in the inbox without showing the messages UI.
    * @param inboxIndex the index of the message.
    * @return the payload of the message in the inbox without showing the messages UI.
    */
   public byte[] getMessagePayload(int inboxIndex) {
      synchronized (messageHandlers) {
         if (inboxIndex < 0 || inboxIndex >= messageHandlers.size()) {
            return null;
         }
         return messageHandlers.get(inboxIndex).getPayload();
      }
   }

   
   /**
    * The table model for the MMS message parts. Maintains also a list of buttons with the "Save" buttons.
    */
   private class PartsTableModel extends AbstractTableModel {
      private Map<Integer, JButton> saveButtons = new HashMap<Integer, JButton>();
      private List<MessagePart> parts;
      
      public PartsTableModel(List<MessagePart> parts) {
         this.parts = parts;
      }
      
      public void setParts(List<MessagePart> parts) {
         this.parts = parts;
         // The cached Save buttons are dropped so they are created again, on demand, for the rows
         // of the new part list.
         saveButtons.clear();
         fireTableDataChanged();
      }
      
      public MessagePart getPart(int index) {
         // Out-of-range indices, including -1 for no selection, give null, and the part view is
         // then left empty.
         return index >= 0 && index < parts.size() ? parts.get(index) : null;
      }
      
      /**
       * Buttons are cached per row because the mouse and key adapters dispatch events to the
       * object returned by getValueAt. That must be the same instance the renderer paints, or
       * pressed and armed state would be lost between repaints.
       */
      private synchronized JButton getSaveButton(final int row) {
         JButton saveButton = saveButtons.get(row);
         if (saveButton == null) {
            saveButton = new JButton(getUiString(WMA_INBOX_UI_KEY, TABLE_UI_KEY, PARTS_UI_KEY, BUTTON_UI_KEY, "SAVE"));
            saveButton.setFocusPainted(false);
            saveButton.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  // The part is looked up in the current list when clicked, by the row the button
                  // was created for.
                  saveMessagePart(parts.get(row));
               }
            });
            saveButtons.put(row, saveButton);
         }
         return saveButton;
      }
      
      @Override
      public String getColumnName(int i) {
         return getUiString(WMA_INBOX_UI_KEY, TABLE_UI_KEY, PARTS_UI_KEY, COLUMN_UI_KEY, i + "");
      }

      @Override
      public Class<?> getColumnClass(int i) {
         return String.class;
      }
      
      private String valueToString(Object value) {
         return value == null ? "" : value.toString();
      }

      @Override
      public Object getValueAt(int row, int col) {
         if (row < getRowCount() && row >= 0) {
            MessagePart part = parts.get(row);
            switch (col) {
               case 0:
                  return valueToString(part.getContentId());
               case 1:
                  return valueToString(part.getContentLocation());
               case 2:
                  return valueToString(part.getEncoding());
               case 3:
                  return valueToString(part.getLength());
               case 4:
                  return valueToString(part.getMimeType());
               case 5:
                  return getSaveButton(row);
            }
         }
         return null;
      }
      
      @Override
      public int getRowCount() {
         // A null part list shows an empty table.
         return parts == null ? 0 : parts.size();
      }
      
      @Override
      public int getColumnCount() {
         return 6;
      }
      
      @Override
      public boolean isCellEditable(int row, int col) {
         return false;
      }      
   }
   
   /**
    * The TableCellRenderer displaying the cell contents inside its hierarchy.
    */
   private static class AccessibleInboxTableCellRenderer implements TableCellRenderer {
      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value, boolean isSelected, boolean hasFocus, int row,
                                                     int column) {
         int modelColumn = table.convertColumnIndexToModel(column);
         JComponent c;
         if (value == null) {
            c = new JLabel();
            c.getAccessibleContext().setAccessibleName(getUiString("BLANK", "A11Y_NAME"));
         }
         else if (value instanceof JButton) {
            final JButton button = (JButton) value;
            button.setHorizontalAlignment(SwingUtilities.CENTER);
            // The panel reports the button's accessible context, so assistive tools see the Save
            // button instead of an anonymous panel.
            JPanel buttonCellPanel = new JPanel(new GridLayout(1, 1)) {
               @Override
               public AccessibleContext getAccessibleContext() {
                  return button.getAccessibleContext();
               }
            };
            buttonCellPanel.setBackground(null);
            buttonCellPanel.add(button);
            c = buttonCellPanel;
            c.getAccessibleContext().setAccessibleName(button.getAccessibleContext().getAccessibleName());
         }
         else {
            c = new JLabel();
            c.getAccessibleContext().setAccessibleName(value == null || value.toString().trim().length() == 0
                  ? getUiString("BLANK", "A11Y_NAME") : value.toString());
         }
         // Every accessible name is the model column name, a space, then the cell's own name, or
         // the blank label when the cell is empty.
         c.getAccessibleContext().setAccessibleName(table.getColumnName(modelColumn) + " " + c.getAccessibleContext().getAccessibleName());
         return c;
      }
   }
   
   /**
    * The table cell renderer displaying the table contents. It renders all the cell values except for instances of
    * JButton directly. But for instances of JButton it renders a panel, containing only the button.
    */
   private static class InboxTableCellRenderer implements TableCellRenderer {
      private static final Color CELL_READONLY_BACKGROUND = new Color(230, 230, 230);
      private static final Color CELL_NORMAL_BACKGROUND = Color.WHITE;
      
      /**
       * The shared component to be rendered to display empty cells.
       */
      private static final JLabel emptyValueComponent;
      /**
       * The shared component to be rendered to display text cells.
       */
      private static final JLabel cellValueComponent;
      static {
         emptyValueComponent = new JLabel();
         emptyValueComponent.setOpaque(true);
         emptyValueComponent.setBackground(null);
         emptyValueComponent.setText("");
         cellValueComponent = new JLabel();
         cellValueComponent.setOpaque(true);
         cellValueComponent.setBackground(null);
         cellValueComponent.setIcon(null);
         cellValueComponent.setVerticalAlignment(SwingUtilities.TOP);
      }
      
      /**
       * Multiplies two colors. Used for selection color generation.
       * @param color1 first factor.
       * @param color2 second factor.
       * @return multiplication result.
       */
      private Color multiplyColors(Color color1, Color color2) {
         // Despite the name, this averages the channels. For example, white (255,255,255) with
         // (51,153,255) gives (153,204,255).
         return new Color((color1.getRed()   + color2.getRed())   / 2, 
                          (color1.getGreen() + color2.getGreen()) / 2, 
                          (color1.getBlue()  + color2.getBlue())  / 2);
      }
      
      /**
       * Detects if the specified cell is read-only or not. By default all the cells are editable.
       * @param row the table row index.
       * @param col the table column index.
       * @return <code>true</code> if the cell is read-only, <code>false</code> otherwise.
       */
      protected boolean isCellReadOnly(int row, int col) {
         return false;
      }

      public Component getTableCellRendererComponent(JTable table,
                                                     Object value, boolean isSelected, boolean hasFocus, int row, int col) {
         Color cellBackground = table.getBackground();
         Color selectionBackground = table.getSelectionBackground();
         Color cellForeground = table.getForeground();
         // For non-null cells the editability has the priority in defining the cell background.
         MatteBorder border;
         if (value != null) {
            // Indices are converted to model coordinates before asking whether the cell is
            // read-only, because sorting and column moves change view positions.
            boolean readOnly = this.isCellReadOnly(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(col));
            cellBackground = readOnly ? CELL_READONLY_BACKGROUND : CELL_NORMAL_BACKGROUND;
            if (!readOnly) {
               selectionBackground = multiplyColors(cellBackground, selectionBackground);
            }
         }
         else {
            // Null cells are marked as not editable.
            cellBackground = CELL_READONLY_BACKGROUND;
         }
         if (isSelected) {
            cellBackground = selectionBackground;
            if (value == null) {
               // If this is an empty selected cell, use the standard selection foreground.
               cellForeground = table.getSelectionForeground();
            }
         }
         // Rows other than the last get a bottom line in the cell's own background, which hides
         // it. Only the top grid line of the next row shows, and the last row gets a grid-colored
         // bottom line to close the table.
         if (row < table.getRowCount() - 1) {
            border = BorderFactory.createMatteBorder(0, 0, 1, 0, cellBackground);
         }
         else {
            border = BorderFactory.createMatteBorder(0, 0, 1, 0, table.getGridColor());
         }
         emptyValueComponent.setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createMatteBorder(1, 1, 0, 1, cellBackground), border));
         CompoundBorder cellBorder = BorderFactory.createCompoundBorder(
               BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, table.getGridColor()), 
                                                  BorderFactory.createMatteBorder(0, 1, 0, 1, cellBackground)), border);
         
         JComponent c;
         if (value == null) {
            c = emptyValueComponent;
            c.setBorder(cellBorder);
         }
         else if (value instanceof JButton) {
            JButton button = (JButton) value;
            button.setHorizontalAlignment(SwingUtilities.CENTER);
            JPanel buttonCellPanel = new JPanel(new GridLayout(1, 1));
            buttonCellPanel.setBackground(null);
            buttonCellPanel.add(button);
            c = buttonCellPanel;
         }
         else {
            c = cellValueComponent;
            cellValueComponent.setHorizontalAlignment(value instanceof Integer ? SwingUtilities.RIGHT : SwingUtilities.LEFT);
            cellValueComponent.setText(value == null ? "" : value.toString());
            c.setBorder(cellBorder);
         }
         c.setBackground(cellBackground);
         c.setForeground(cellForeground);
         // A black frame marks the focused cell while the table owns focus. The single selected
         // cell counts as focused even without the hasFocus flag.
         if (table.isFocusOwner() && (hasFocus || table.getSelectedRowCount() == 1 && 
                                                  table.getSelectedRow() == row &&
                                                  table.getSelectedColumnCount() == 1 &&
                                                  table.getSelectedColumn() == col)) {
            c.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
         }
         return c;
      }
   }
   
   /**
    * The SMS message handler.
    */
   private class SMSMessageHandler extends WMAMessageHandler {
      /**
       * The sender port, if present.
       */
      private int          senderPort;
      /**
       * The encoding of the text, or <code>null</code> for the binary data.
       */
      private EncodingType encoding;
      /**
       * The message contents length.
       */
      private int          length;

      /**
       * Creates a new message handler.
       *
       * @param senderPhoneNumber the sender phone number.
       * @param timestamp the message timestamp.
       * @param payload the message payload data.
       * @param senderPort the sender port, if present.
       * @param encoding the encoding of the text, or <code>null</code> for the binary data.
       */
      public SMSMessageHandler(String senderPhoneNumber, long timestamp, byte[] payload, int senderPort, EncodingType encoding) {
         super(senderPhoneNumber, timestamp, payload);
         this.senderPort = senderPort;
         this.encoding = encoding;
         this.length = payload == null ? 0 : payload.length;
      }

      @Override
      public String getType() {
         return "SMS";
      }
      
      @Override
      public String getFromAddress() {
         StringBuilder builder = new StringBuilder("sms://").append(senderPhone);
         if (senderPort > 0) {
            builder.append(":").append(senderPort);
         }
         return builder.toString();
      }
      
      @Override
      public boolean isActualShortContentsDisplayed() {
         return encoding != null;
      }
      
      @Override
      public String getShortContents() {
         if (encoding == null) {
            // Exactly one byte uses the singular text. Any other count, including 0, uses the
            // plural.
            return formatUndisplayableValue(MessageFormat.format(getUiString(WMA_INBOX_UI_KEY, CONTENTS_UI_KEY, BINARY_UI_KEY, length == 1 ? SINGLE_UI_KEY : PLURAL_UI_KEY), length));
         }
         return SimpleMessage.binaryToText(getPayload(), encoding);
      }

      /**
       * Gets the encoding of the contents or <code>null</code> if the contents is binary.
       * @return the encoding of the contents or <code>null</code> if the contents is binary.
       */
      public EncodingType getEncoding() {
         return encoding;
      }
      
      @Override
      public String getDisplayEncoding() {
         String encodingKey;
         if (encoding == null) {
            encodingKey = BINARY_UI_KEY;
         }
         else {
            // Any encoding other than GSM7BIT is shown as UCS2.
            encodingKey = EncodingType.GSM7BIT.equals(encoding) ? GSM7_UI_KEY : UCS2_UI_KEY;
         }
         return getUiString(WMA_INBOX_UI_KEY, ENCODING_UI_KEY, encodingKey);
      }
      
      @Override
      protected String getSignatureID() {
         return "sms";
      }
      
      @Override
      protected void fillSignature(StringBuilder builder) {
         super.fillSignature(builder);
         builder.append('\n').append(senderPort);
         // The signature lines are "sms", timestamp, sender, port, and then one of binary, gsm7bit
         // or ucs2.
         builder.append('\n').append(encoding == null ? "binary" : (EncodingType.GSM7BIT.equals(encoding) ? "gsm7bit" : "ucs2"));
      }
   }
   
   /**
    * The MMS message handler.
    */
   private class MMSMessageHandler extends WMAMessageHandler {
      /**
       * The subject of the MMS message.
       */
      private String           subject;
      /**
       * The reply-to appID.
       */
      private String           replyToAppID;
      /**
       * The number of parts in the message.
       */
      private int              partsCounts;

      /**
       * Creates a new message handler.
       *
       * @param senderPhoneNumber the sender phone number.
       * @param timestamp the message timestamp.
       * @param payload the message payload data.
       * @param replyToAppID the reply to appID, if present.
       * @param subject the subject of the message.
       * @param partsCounts the number of MMS message parts in the MMS message.
       */
      public MMSMessageHandler(String senderPhoneNumber, long timestamp, byte[] payload, String replyToAppID, String subject, int partsCounts) {
         super(senderPhoneNumber, timestamp, payload);
         this.replyToAppID = replyToAppID;
         this.subject = subject;
         this.partsCounts = partsCounts;
      }

      @Override
      public String getType() {
         return "MMS";
      }
      
      @Override
      public String getFromAddress() {
         StringBuilder builder = new StringBuilder("mms://").append(senderPhone);
         // A blank reply-to application ID is left out of the address.
         if (replyToAppID != null && !replyToAppID.trim().isEmpty()) {
            builder.append(":").append(replyToAppID);
         }
         return builder.toString();
      }
      
      @Override
      public String getShortContents() {
         return formatUndisplayableValue(MessageFormat.format(getUiString(WMA_INBOX_UI_KEY, CONTENTS_UI_KEY, MULTIPART_UI_KEY, partsCounts == 1 ? SINGLE_UI_KEY : PLURAL_UI_KEY), partsCounts));
      }
      
      @Override
      public boolean isActualShortContentsDisplayed() {
         return false;
      }
      
      @Override
      public String getSubject() {
         return subject == null ? "" : subject;
      }
      
      /**
       * Gets the MMS descriptor with actual data.
       * @return the MMS descriptor with actual data.
       */
      public MMS getMMS() {
         MMSImpl mms = new MMSImpl();
         mms.setReplyToAppId(replyToAppID);
         mms.setSourcePhoneNumber(senderPhone);
         mms.setSubject(subject);
         mms.setTimeStamp(getTimestamp());
         byte[] payload = getPayload();
         try {
            mms.parseData(payload);
         } catch (IOException e) {
            LOGGER.debug("Cannot parse MMS message contents", e);
         }
         return mms;
      }

      @Override
      protected String getSignatureID() {
         return "mms";
      }
      
      @Override
      protected void fillSignature(StringBuilder builder) {
         super.fillSignature(builder);
         // A null reply-to application ID adds no line, so the signature then has only type,
         // timestamp and sender.
         if (replyToAppID != null) {
            builder.append('\n').append(replyToAppID);
         }
      }
   }
   
   /**
    * The message handler abstracting the access to the WMA message. The message contents are kept in the messages file
    * to decrease the heap consumption.
    */
   private abstract class WMAMessageHandler {
      /**
       * The message pointer in the file.
       */
      private long contentsPointer;
      /**
       * The length of the message contents. If <code>0</code>, then it should be considered empty.
       */
      private int contentsLength;
      /**
       * The phone number of the message sender.
       */
      protected String senderPhone;
      /**
       * The timestamp of the message.
       */
      private long timestamp;
      
      /**
       * Creates a new message handler.
       *
       * @param senderPhoneNumber the sender phone number.
       * @param timestamp the message timestamp.
       * @param payload the message payload data.
       */
      public WMAMessageHandler(String senderPhoneNumber, long timestamp, byte[] payload) {
         this.senderPhone = senderPhoneNumber;
         this.timestamp = timestamp;
         // If there is no payload, or the messages file could not be created, nothing is stored
         // and the length stays 0, so getPayload returns an empty array for this message.
         if (payload == null || payload.length == 0 || messagesFile == null) {
            contentsLength = 0;
         }
         else {
            // Writing takes the lock on the shared file because seek and write must not interleave
            // with another receiving thread or with a read on the Swing thread. Each payload is
            // appended at the current end of the file. For example, a 120-byte message is stored
            // at 0 and a 40-byte one after it at 120. After the Clear button truncates the file,
            // the next payload starts at 0 again.
            synchronized (messagesFile) {
               try {
                  contentsPointer = messagesFile.length();
                  contentsLength = payload.length;
                  messagesFile.seek(contentsPointer);
                  messagesFile.write(payload);
               } catch (IOException e) {
                  // A failed write leaves the length at 0, so a later read returns an empty array
                  // instead of bytes from a partly written region.
                  contentsLength = 0;
                  LOGGER.error("Cannot store message contents", e);
               }
            }
         }
      }
      
      /**
       * Gets the message type.
       * @return the message type.
       */
      public abstract String getType();
      
      /**
       * Gets the "from" address to be displayed in the corresponding table column.
       * @return the "from" address to be displayed in the corresponding table column.
       */
      public abstract String getFromAddress();

      /**
       * Gets the timestamp of the message.
       * @return the timestamp.
       */
      public long getTimestamp() {
         return timestamp;
      }
      
      /**
       * Gets the short contents to be displayed in the messages table.
       * @return the short contents to be displayed in the messages table.
       */
      public abstract String getShortContents();
      
      /**
       * Detects if the short contents displayed by the <code>getShortContents</code> is the actual message contents, or
       * just representation of the undisplayable contents.
       * @return <code>true</code> if the short contents displayed by the <code>getShortContents</code> is the actual
       * message contents, <code>false</code> if it is a representation of the undisplayable contents.
       */
      public abstract boolean isActualShortContentsDisplayed();
      
      /**
       * Gets the subject of the message. By default the implementation returns <code>null</code>.
       * @return the subject of the message or <code>null</code> if there is no subject.
       */
      public String getSubject() {
         return null;
      }
      
      /**
       * Gets the encoding of the message for display purposes.
       * @return the encoding or <code>null</code> if there is no information about the encoding.
       */
      public String getDisplayEncoding() {
         return null;
      }
      
      /**
       * Gets the unique message type ID. It is implemented by subclassess because it depends on the message message
       * type, and method {@link #getType()} cannot be used because it returns the message type description to be
       * displayed to the user by the corresponding inbox table column.
       * @return the unique message type ID.
       */
      protected abstract String getSignatureID();
      
      /**
       * Fills the signature builder with information about the message type, timestamp and the sender name. Used in the
       * subclasses to add their message type-specific information.
       * @param builder the builder to be filled.
       */
      protected void fillSignature(StringBuilder builder) {
         // Each field goes on its own line, starting with the type ID. Subclasses append their own
         // lines after these.
         builder.append(getSignatureID());
         builder.append('\n').append(timestamp);
         builder.append('\n').append(senderPhone);
      }
      
      /**
       * Gets the unique signature of the message. It is used as its ID in the inbox.
       * @return the unique signature of the message.
       */
      public String getSignature() {
         StringBuilder builder = new StringBuilder();
         fillSignature(builder);
         return builder.toString();
      }

      /**
       * Gets the message payload loading it from the file.
       * @return the message payload.
       */
      public byte[] getPayload() {
         if (contentsLength > 0 && messagesFile != null) {
            // Seek and read are done under the same lock as the writes so that the file pointer is
            // not moved by another thread between the two calls.
            synchronized (messagesFile) {
               try {
                  byte[] data = new byte[contentsLength];
                  messagesFile.seek(contentsPointer);
                  messagesFile.readFully(data);
                  return data;
               } catch (IOException e) {
                  LOGGER.error("Cannot read stored message contents", e);
               }
            }
         }
         // The result is never null: an empty payload, a missing file or a read error all give a
         // zero-length array.
         return new byte[0];
      }
      
      /**
       * Used by {@link #getShortContents()} to show the message as not displayable. Encloses the argument into some
       * other text and return the result.
       * @param internalText the internal text to be enclosed into other text.
       * @return the enclosure result.
       */
      protected String formatUndisplayableValue(String internalText) {
         return MessageFormat.format(getUiString(WMA_INBOX_UI_KEY, CONTENTS_UI_KEY, NOT_DISPLAYABLE_UI_KEY), internalText);
      }
   }
}
