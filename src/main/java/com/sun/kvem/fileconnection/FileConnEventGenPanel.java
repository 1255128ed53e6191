package com.sun.kvem.fileconnection;

import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** UI portion of the FileConnection Event Generator */
public class FileConnEventGenPanel extends JPanel implements EventGenUI {
    /** List of mounted folders * */
    private DefaultListModel roots = new DefaultListModel();
    /** The JList component with mounted folders */
    private JList rootsList;
    /* List of unmounted folders */
    private DefaultListModel unmountedRoots = new DefaultListModel();
    /** The JList component with unmounted folders */
    private JList unmountedList;
    /** Un-mounting button */
    private JButton unmountBtn;
    /** Remounting button */
    private JButton remountBtn;
    /** Deleting button */
    private JButton deleteBtn;
    /** Unmount and delete button */
    private JButton unmountDeleteBtn;
    /** Occasionally it may be useful to have a reference to the parent frame */
    private JFrame parent;
    /** Dual of the bridge object, but in the UI space */
    private com.sun.kvem.midp.FileConnEventGenPanel bridge;
    /* Name collected from the user */
    private String newRootName;
    /* Name collected from the user */
    private String nameToRemove;
    /* Path of the last chosen dir, is null if none */
    private File lastChosenDir;

    /** Creates a new instance of FileConnEventGenPanel */
    public FileConnEventGenPanel() {
    }

    /** This should be instantiated from within the MIDP part */
    public void setBridge(com.sun.kvem.midp.FileConnEventGenPanel b) {
        // Must be called before start(), which reads the root lists and directories from the
        // bridge.
        bridge = b;
    }

    // ------------------------------------------------------
    // --- Implementation of EventGenUI methods -------------
    // ------------------------------------------------------
    public void setExternalEventManager(ExternalEventManager manager) {
        manager.register(this);
    }

    /**
     * Models are filled before createUI so the lists are built on populated models, and buttons
     * are enabled only after createUI has created them.
     */
    public void start() {
        // Populate roots list
        retrieveRoots();
        retrieveUnmountedRoots();
        // Initialize UI state
        createUI();
        enableButtons();
        enableUnmountedButtons();
    }

    private void retrieveRoots() {
        // Appends to the model, so calling it twice would duplicate entries; only start() calls
        // it.
        Iterator e = bridge.getMountedRootsList().iterator(); // Conversion object vector -> model
        while (e.hasNext()) {
            roots.addElement(e.next());
        }
    }

    private void retrieveUnmountedRoots() {
        Iterator e = bridge.getUnmountedRootsList().iterator(); // Conversion object vector -> model
        while (e.hasNext()) {
            unmountedRoots.addElement(e.next());
        }
    }

    private JPanel getRootsPanel() {
        JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        rootPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("FILE_CONN.ROOTS")));

        // Init the roots list component
        rootsList = new JList(roots);
        rootsList.addListSelectionListener(new RootSelectionListener());
        rootPanel.add(new JScrollPane(rootsList));

        return rootPanel;
    }

    private JPanel getUnmountedPanel() {
        // Unmounted Roots
        JPanel unmountedPanel = new JPanel();
        unmountedPanel.setLayout(new BoxLayout(unmountedPanel, BoxLayout.Y_AXIS));
        unmountedPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("FILE_CONN.UNMOUNTED_ROOTS")));

        // Init the unmounted roots list component
        unmountedList = new JList(unmountedRoots);
        unmountedList.addListSelectionListener(new UnmountedSelectionListener());
        unmountedPanel.add(new JScrollPane(unmountedList));

        return unmountedPanel;
    }

    private JPanel getMountedButtonsPanel() {
        //Buttons panel
        JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panelButtons.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

        JButton btnMount = createButton(ToolkitResources.getString("FILE_CONN.MOUNT"), ToolkitResources.getString("FILE_CONN.MOUNT_SHORTCUT"), ToolkitResources.getString("FILE_CONN.MOUNT_TOOLTIP"));
        btnMount.addActionListener(new MountListener());
        // The action command is the event id: "6000" makes getEventData return newRootName, and
        // "6001" makes it return nameToRemove.
        btnMount.setActionCommand("6000");

        panelButtons.add(btnMount);
        panelButtons.add(Box.createHorizontalStrut(4));

        JButton btnMountCopy = createButton(ToolkitResources.getString("FILE_CONN.MOUNT_COPY"), ToolkitResources.getString("FILE_CONN.MOUNT_COPY_SHORTCUT"), ToolkitResources.getString("FILE_CONN.MOUNT_COPY_TOOLTIP"));
        btnMountCopy.addActionListener(new MountCopyListener());
        btnMountCopy.setActionCommand("6000");

        panelButtons.add(btnMountCopy);
        panelButtons.add(Box.createHorizontalStrut(4));


        unmountBtn = createButton(ToolkitResources.getString("FILE_CONN.UNMOUNT"), ToolkitResources.getString("FILE_CONN.UNMOUNT_SHORTCUT"), ToolkitResources.getString("FILE_CONN.UNMOUNT_TOOLTIP"));
        unmountBtn.addActionListener(new UnmountListener());
        unmountBtn.setActionCommand("6001");

        panelButtons.add(unmountBtn);
        panelButtons.add(Box.createHorizontalStrut(4));

        unmountDeleteBtn = createButton(ToolkitResources.getString("FILE_CONN.UNMOUNT_DELETE"), ToolkitResources.getString("FILE_CONN.UNMOUNT_DELETE_SHORTCUT"), ToolkitResources.getString("FILE_CONN.UNMOUNT_DELETE_TOOLTIP"));
        unmountDeleteBtn.addActionListener(new UnmountDeleteListener());
        unmountDeleteBtn.setActionCommand("6001");

        panelButtons.add(unmountDeleteBtn);
        return panelButtons;
    }

    private JPanel getUnmountedButtonsPanel() {
        JPanel mountButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        mountButtons.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

        remountBtn = createButton(ToolkitResources.getString("FILE_CONN.REMOUNT"), ToolkitResources.getString("FILE_CONN.REMOUNT_SHORTCUT"), ToolkitResources.getString("FILE_CONN.REMOUNT_TOOLTIP"));
        remountBtn.addActionListener(new RemountListener());
        remountBtn.setActionCommand("6000");

        mountButtons.add(remountBtn);
        mountButtons.add(Box.createHorizontalStrut(4));

        deleteBtn = createButton(ToolkitResources.getString("FILE_CONN.DELETE"), ToolkitResources.getString("FILE_CONN.DELETE_SHORTCUT"), ToolkitResources.getString("FILE_CONN.DELETE_TOOLTIP"));
        deleteBtn.addActionListener(new DeleteListener());

        mountButtons.add(deleteBtn);
        return mountButtons;
    }

    private void createUI() {
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Init the roots list component
        add(getRootsPanel(), BorderLayout.CENTER);

        // Mounted and Unmounted 'pieces' and buttons panel
        JPanel bottomPanel = new JPanel(new BorderLayout(0, 4));

        bottomPanel.add(getMountedButtonsPanel(), BorderLayout.NORTH);
        bottomPanel.add(getUnmountedPanel(), BorderLayout.CENTER);
        bottomPanel.add(getUnmountedButtonsPanel(), BorderLayout.SOUTH);

        add(bottomPanel, BorderLayout.SOUTH);
    }

    public void setParent(ExternalEventManager p) {
        parent = p.getFrame();
    }

    public JPanel getGUI() {
        return this;
    }

    public String getTitle() {
        return ToolkitResources.getString("FILE_CONN");
    }

    /**
     * Any id other than "6000" or "6001" yields null.
     */
    public String getEventData(String id) {
        if (id.equals("6000")) {
            return newRootName;
        }
        if (id.equals("6001")) {
            return nameToRemove;
        }

        return null;
    }

    private void mountFS() {
        // A null or empty name means the user entered no name, and nothing is mounted.
        newRootName = new RootMountName(parent, this, new File(bridge.getRootDir()), new File(bridge.getUnmountedRootDir())).getNewRootName();

        if (newRootName != null && !"".equals(newRootName)) {
            // Root names are always stored with a trailing "/"; isMountedRoot and isUnmountedRoot
            // rely on this form.
            if (!newRootName.endsWith("/")) {
                newRootName += "/";
            }

            // Add the new name to the roots list
            roots.addElement(newRootName);

            // Mount this root folder
            bridge.mountFS(newRootName);
        }

        // Select the new mounted root
        rootsList.setSelectedIndex(roots.indexOf(newRootName));
    }

    private void mountCopyFS() {
        // get the folder to be mounted from the FS
        JFileChooser chooser = new JFileChooser(lastChosenDir != null ? lastChosenDir.getParentFile() : null);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(ToolkitResources.getString("FILE_CONN.DIRECTORY_OPEN"));

        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        lastChosenDir = chooser.getSelectedFile(); // Collect the selected dir

        // Set name root to the last chosen dir name.
        newRootName = lastChosenDir.getName(); // e.g. c:\dir\sub --> "sub"
        int i = 0;
        // Makes the proposed name unique among mounted and unmounted roots: if "sub/" is taken,
        // "sub0" is tried, then "sub1", and so on.
        while (isMountedRoot(newRootName + "/") || isUnmountedRoot(newRootName + "/")) {
            // Root already exists; adding a counter to it
            newRootName = lastChosenDir.getName() + (i++);
        }
        // The user may still edit or reject the proposed name.
        newRootName = new RootMountName(parent, this, new File(bridge.getRootDir()), new File(bridge.getUnmountedRootDir())).getNewRootName(newRootName);
        if (newRootName == null || newRootName.equals("")) {
            return;
        }
        if (!newRootName.endsWith("/")) {
            newRootName += "/";
        }

        // Copy chosen folder under RootDir
        File mountDir = new File(bridge.getRootDir(), newRootName);
        DirectoryOperation op = new DirectoryOperation(parent);
        // Paths in the progress label then start at the chosen folder's own name.
        op.hidePathPrefix(new File((lastChosenDir.getParentFile() != null ? lastChosenDir.getParentFile() : lastChosenDir).getAbsolutePath()).getAbsolutePath());
        
        // The folder is copied into the root directory under the new root name.
        DirectoryOperation.Result result = op.copyDir(lastChosenDir.getAbsolutePath(), mountDir.getAbsolutePath());

        if (result == DirectoryOperation.Result.ABORT) {
            // Copy operation has been aborted
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("FILE_CONN.COPYING_ABORTED"));
        }
        if (result == DirectoryOperation.Result.FAILURE) {
            // Copy failed
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("FILE_CONN.COPYING_FAILED"));
        }
        
        // Mounted whenever the target exists, which also covers a partial copy after ABORT or
        // FAILURE.
        if (mountDir.exists()) {
            // Add the new name to the roots list
            bridge.mountFS(newRootName); // Mount and add
            roots.addElement(newRootName);
        }

        // Select the new mounted root
        rootsList.setSelectedIndex(roots.indexOf(newRootName));
    }

    private void unmountFS() {
        // Get index & value of the folder to be unmounted
        int index = rootsList.getSelectedIndex();
        // A valid index is guaranteed because unmountBtn is enabled only while a mounted root is
        // selected.
        nameToRemove = (String) roots.elementAt(index);

        // Remove, add and select
        roots.removeElement(nameToRemove); // Remove
        unmountedRoots.addElement(nameToRemove); // Add
        bridge.unmountFS(nameToRemove); // Unmount
        unmountedList.setSelectedIndex(unmountedRoots.indexOf(nameToRemove)); // Sel
    }

    private void remountFS() {
        // Get index & value of the folder to be remounted
        int index = unmountedList.getSelectedIndex();
        // remountBtn is enabled only while an unmounted root is selected.
        String root = (String) unmountedRoots.elementAt(index);

        // Remove, add and select
        newRootName = root;
        unmountedRoots.removeElement(root);
        roots.addElement(root); // Add
        bridge.mountFS(root); // Mount
        rootsList.setSelectedIndex(roots.indexOf(root));
    }

    private void deleteFS() {
        // Get index & value of the folder to be deleted
        int index = unmountedList.getSelectedIndex();
        String root = (String) unmountedRoots.elementAt(index);

        String msg = root;
        if (msg.endsWith("/")) {
            // The trailing "/" is stripped only for the confirmation text; root keeps it.
            msg = msg.substring(0, msg.length() - 1);
        }

        // Ask the user. Bail out if not confirmed
        if (JOptionPane.showConfirmDialog(this, ToolkitResources.getString("FILE_CONN.CONFIRM_DELETE") + " " + msg, ToolkitResources.getString("FILE_CONN.DELETE_ROOT"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }

        DirectoryOperation op = new DirectoryOperation(parent);
        op.hidePathPrefix(new File(bridge.getUnmountedRootDir()).getAbsolutePath());
        // Unmounted roots are deleted from under the unmounted root directory.
        DirectoryOperation.Result result = op.deleteDir(new File(bridge.getUnmountedRootDir(), root).getAbsolutePath());
        
        // Only SUCCESS removes the entry; after ABORT or CANCEL the root stays in the unmounted
        // list.
        if (result == DirectoryOperation.Result.FAILURE) {
            // Deletion failed
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("FILE_CONN.CANNOT_DELETE") + " " + root);
        } else if (result == DirectoryOperation.Result.SUCCESS) {
            // Remove this root from the Unmounted list and from the RootsDir
            bridge.deleteUnmountedFS(root);
            unmountedRoots.removeElement(root); // Remove
        }
    }

    private void unmountDeleteFS() {
        // Get index & value of the folder to be removed
        int index = rootsList.getSelectedIndex();
        nameToRemove = (String) roots.elementAt(index);
        String msg = nameToRemove;

        // Ask the user. Bail out if not confirmed
 if (msg.endsWith("/")) msg= msg.substring(0, msg.length()-1);

// On confirmation the root is unmounted and moved to the unmounted list before deletion, so it
// remains listed as unmounted if deletion fails or is aborted.
if (JOptionPane.showConfirmDialog(this, ToolkitResources.getString("FILE_CONN.CONFIRM_DELETE") + " " + msg, ToolkitResources.getString("FILE_CONN.DELETE_ROOT"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

            // Delete root
        bridge.unmountFS(nameToRemove); // un-mount
        roots.removeElement(nameToRemove); // remove from mounted list
        unmountedRoots.addElement(nameToRemove); // add to unmountedRoots list

        DirectoryOperation op = new DirectoryOperation(parent);
        op.hidePathPrefix(new File(bridge.getUnmountedRootDir()).getAbsolutePath());
        DirectoryOperation.Result result = op.deleteDir(new File(bridge.getUnmountedRootDir(), nameToRemove).getAbsolutePath());
        
        if (result == DirectoryOperation.Result.FAILURE) {
            // Deletion failed
            JOptionPane.showMessageDialog(this, ToolkitResources.getString("FILE_CONN.CANNOT_DELETE") + " " + nameToRemove);
        } else if (result == DirectoryOperation.Result.SUCCESS) {
            // Delete actual path and remove it from the list
            bridge.deleteUnmountedFS(nameToRemove); // From RootsDir structure
            unmountedRoots.removeElement(nameToRemove);
        }
}
    }

    private void enableButtons() {
        int index = rootsList.getSelectedIndex();
        String root = index > -1 ? (String) roots.elementAt(index) : null;

        // The root folder can not be mounted nor unmounted
        String iRoot = bridge.getInherentRoot() + "/";
        // The inherent root can never be unmounted; it is compared in the stored trailing-"/"
        // form.
        unmountBtn.setEnabled((index > -1 && !iRoot.equals(root)));

        // The root folder can not be deleted nor unmounted
        unmountDeleteBtn.setEnabled((index > -1 && !iRoot.equals(root)));
    }

    private void enableUnmountedButtons() {
        int index = unmountedList.getSelectedIndex();

        remountBtn.setEnabled((index > -1));
        deleteBtn.setEnabled((index > -1));
    }

    /*--------------------------------------------------------------------------*/
    /**
     * The user is being asked for new root names and this object provides
     * utilities for enforcing uniqueness in case the user has not provided
     * a unique one.
     */
    public boolean isMountedRoot(String rootName) {
        // Normalized to the trailing-"/" form used by the stored names.
        if (!rootName.endsWith("/")) {
            rootName += "/";
        }
        return roots.contains(rootName);
    }

    public boolean isUnmountedRoot(String rootName) {
        if (!rootName.endsWith("/")) {
            rootName += "/";
        }
        return unmountedRoots.contains(rootName);
    }

    private static JButton createButton(String label, String mnemonic, String toolTip) {
        JButton button = new JButton(label);
        // The mnemonic is optional; a missing or empty resource leaves the button without one.
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
        button.setToolTipText(toolTip);
        return button;
    }

    /*--------------------------------------------------------------------------*/
    /** Listeners for the buttons and the list selections */
    class MountListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            mountFS();
        }
    }

    class MountCopyListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            mountCopyFS();
        }
    }

    class UnmountListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            unmountFS();
        }
    }

    class UnmountDeleteListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            unmountDeleteFS();
        }
    }

    class RemountListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            remountFS();
        }
    }

    class DeleteListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            deleteFS();
        }
    }

    class RootSelectionListener implements ListSelectionListener {

        /**
         * Every selection change re-evaluates which mounted-root buttons apply.
         */
        public void valueChanged(ListSelectionEvent e) {
            enableButtons();
        }
    }

    class UnmountedSelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            enableUnmountedButtons();
        }
    }
}
