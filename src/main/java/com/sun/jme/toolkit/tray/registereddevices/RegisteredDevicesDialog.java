/*
 * Builds an unowned dialog with the device list on the left of a split pane and a scroll pane on
 * the right, whose content callers swap through setPropertiesPanel. getDevicesList exposes the
 * list so a caller can attach a model and selection handling. The Close button, the window close
 * box and the Escape key all run one action that only hides the dialog, so the same instance, with
 * its components, can be shown again.
 */
package com.sun.jme.toolkit.tray.registereddevices;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Registered Devices Dialog
 */
@SuppressWarnings({"MagicNumber"})
public class RegisteredDevicesDialog extends JDialog {
    private JList devicesList = new JList();
    private JScrollPane propertiesScrollPane = new JScrollPane();
    // Package-private and non-final because the windowOpened listener sets its divider after
    // construction.
    JSplitPane splitPane;

    /**
     * Constructor
     */
    public RegisteredDevicesDialog() {
        // A null owner frame makes this a top-level dialog with no parent window.
        super((Frame) null);
        initComponents();
        // Runs after initComponents has fixed the size, so centring on the screen uses the final
        // 850x500 bounds.
        this.setLocationRelativeTo(null);
    }

    /**
     * Returns devices list component
     *
     * @return devices list component
     */
    public JList getDevicesList() {
        return devicesList;
    }

    /**
     * Sets the properties displaying panel
     *
     * @param panels the panel for displaying properties
     */
    public void setPropertiesPanel(final JPanel panels) {
        // Replaces whatever panel was shown before. Passing a new panel is how the right side
        // changes.
        propertiesScrollPane.setViewportView(panels);
    }

    @SuppressWarnings({"MagicNumber"})
    private void initComponents() {
        // Set the selection mode on the devices list
        devicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final JPanel rightPanel = new JPanel(new GridBagLayout());
        propertiesScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Weights of 1 with BOTH fill let the scroll pane take all of the right panel's space.
        rightPanel.add(propertiesScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, devicesList, rightPanel);

        final JButton closeButton = new JButton();
        ToolkitResources.setLocalizedText(closeButton, ToolkitResources.getString("TRAY.REGISTERED_DEVICES.DIALOG.BUTTON.CLOSE"));
        // Hides rather than disposes, so later setVisible(true) calls reuse the built dialog.
        final AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
            }
        };
        closeButton.addActionListener(closeAction);

        final JPanel dialogPanel = new JPanel(new GridBagLayout());
        // The split pane row has weight 1 and takes all extra space. The button row below has
        // weight 0, keeps its preferred size and is anchored to the right edge.
        dialogPanel.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        dialogPanel.add(closeButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // With DO_NOTHING the window system does not hide the dialog by itself. Closing goes only
        // through the windowClosing listener below.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent windowEvent) {
                // A null event is safe because closeAction never reads its argument.
                closeAction.actionPerformed(null);
            }
        });

        // close the dialog on Escape
        InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The binding sits on the root pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape
        // works whichever child has focus. The action object itself serves as the action-map key.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAction);
        this.getRootPane().getActionMap().put(closeAction, closeAction);

        this.setTitle(ToolkitResources.getString("TRAY.REGISTERED_DEVICES.DIALOG.TITLE"));
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(RegisteredDevicesDialog.class.getResource("/com/sun/jme/toolkit/tray/registereddevices/icon.png")));

        this.setContentPane(dialogPanel);
        // pack lays out the components first, then the fixed 850x500 size overrides the packed
        // size.
        this.pack();
        this.setSize(new Dimension(850, 500));
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(final WindowEvent ev) {
                // A proportional divider location needs the split pane to have its real size, so
                // it is set once the window is shown. windowOpened fires only on the first
                // showing, so later re-shows keep whatever divider position the user left.
                splitPane.setDividerLocation(0.25);
            }
        });
    }

}
