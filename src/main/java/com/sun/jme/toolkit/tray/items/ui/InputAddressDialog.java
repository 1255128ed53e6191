/*
 * Collects one IPv4 address from the user in a modal dialog whose editable combo box also holds a
 * history of earlier entries. Every edit of the combo's text runs checkOkButton, which enables OK
 * only for a well-formed address that is not in the list handed to getAddress. getAddress shows
 * the dialog and blocks until OK or Cancel hides it, then returns the address field those handlers
 * set. OK also puts a new entry at the front of the history, which getAddressesHistory reads back
 * for the caller to keep.
 */
package com.sun.jme.toolkit.tray.items.ui;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog for entering a device IP address, with a history of
 * previously entered addresses.
 */
public class InputAddressDialog extends JDialog {
     

    /**
     * Lower bound on the dialog width in pixels; the height still comes from the packed layout.
     */
    private final static int MIN_WIDTH = 250;
    /**
     * History cap: after a new address is inserted at index 0, the item at index 10 is removed, so
     * at most ten entries remain.
     */
    private final static int MAX_NUMBER_OF_ADDRESSES = 10;

    private final static String IP_ADDRESS_REGEX = "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b"; 

    /**
     * Result of the last showing: the text chosen on OK, or null after Cancel or Escape.
     */
    private String address;

    private javax.swing.JComboBox addresses;
    private javax.swing.JButton okButton;
    
    /**
     * Addresses that count as taken, replaced on each getAddress call and compared by their
     * toString form.
     */
    List<DeviceAddress> existingAddresses = new ArrayList<DeviceAddress>(); 
    
    /**
     * The combo must exist before initComponents wires a listener to its editor, and the last used
     * address is selected only afterward, when okButton, which checkOkButton touches on any editor
     * text change, has been created.
     */
    public InputAddressDialog(JDialog parent, List<String> addressesHistory, String lastUsedAddress){
        super(parent);
        address = null;
        addresses = new javax.swing.JComboBox(addressesHistory.toArray());
        initComponents();
        addresses.setSelectedItem(lastUsedAddress);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        JLabel label = new JLabel(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.INPUT_ADDRESS_LINE"));
        okButton = new javax.swing.JButton();
        ToolkitResources.setLocalizedText(okButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.OK"));
        javax.swing.JButton cancelButton = new javax.swing.JButton();
        ToolkitResources.setLocalizedText(cancelButton, ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.BUTTON.CANCEL"));

        setTitle(ToolkitResources.getString("TRAY.ADDRESSES.DIALOG.ADD_ADDRESS_DIALOG.TITLE"));
        setResizable(false);

        setContentPane(contentPanel);

        addresses.setEditable(true);
        ((JTextField)addresses.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {

            public void removeUpdate(DocumentEvent e) {
                checkOkButton();
            }

            public void insertUpdate(DocumentEvent e) {
                checkOkButton();
            }

            public void changedUpdate(DocumentEvent e) {
                checkOkButton();
            }
        });
        // Starts disabled; from here on checkOkButton decides the state.
        okButton.setEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                address = addresses.getSelectedItem().toString();
                // History lookup is an exact, case-sensitive string match; a repeated address
                // keeps its current position.
                boolean addressExists = false;
                for(int i = 0; i < addresses.getItemCount(); ++i){
                    if(addresses.getItemAt(i).toString().equals(address)){
                        addressExists = true;
                        break;
                    }
                }
                if(!addressExists){
                    // New entries go to the front; with ten already present the count reaches
                    // eleven and the item at index 10, the oldest, is dropped.
                    addresses.insertItemAt(address, 0);
                    if(addresses.getItemCount() > MAX_NUMBER_OF_ADDRESSES){
                        addresses.removeItemAt(MAX_NUMBER_OF_ADDRESSES);
                    }
                }
                // Hiding the modal dialog lets the blocked setVisible(true) in getAddress return.
                setVisible(false);
            }
        });

        // Both buttons get the widest preferred width, e.g. OK at 60 and Cancel at 80 pixels both
        // become 80, so they line up as a pair.
        JButton[] buttons = {okButton, cancelButton};
        int maxWidth = -1;
        for(JButton button : buttons){
            maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
        }
        for(JButton button : buttons){
            button.setMinimumSize(new Dimension(maxWidth, button.getPreferredSize().height));
            button.setPreferredSize(new Dimension(maxWidth, button.getPreferredSize().height));
        }
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Clearing address makes getAddress return null for this showing.
                address = null;
                setVisible(false);
            }
        });

        // Label and combo each span all four grid columns; the third row places the buttons
        // between two glue cells of equal weight, which keeps the pair centered.
        contentPanel.add(label, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        contentPanel.add(addresses, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        contentPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        contentPanel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        contentPanel.add(cancelButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        contentPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // Enter triggers OK when it is enabled; Escape is routed through cancelButton.doClick so
        // it takes the same path as Cancel.
        getRootPane().setDefaultButton(okButton);
        AbstractAction escapeAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapeAction);
        getRootPane().getActionMap().put(escapeAction, escapeAction);

        // Raises only the width floor to MIN_WIDTH and keeps the height the dialog already
        // reports.
        setMinimumSize(new Dimension(MIN_WIDTH, getMinimumSize().height));

        pack();
        setLocationRelativeTo(this.getParent());
        setModal(true);
        
    }

    /**
     * Resets address and re-runs checkOkButton against the new taken list before showing, since
     * the text left in the combo may now match a taken address; setVisible blocks here because the
     * dialog is modal.
     */
    public String getAddress(List<DeviceAddress> existingAddresses) {
        address = null;
        this.existingAddresses = existingAddresses;
        checkOkButton();
        addresses.requestFocusInWindow();  
        setVisible(true);
        return address;
    }

    /**
     * Reads the selected item, not the editor text, and yields an empty string when nothing is
     * selected.
     */
    public String getCurrentEnteredAddress(){
        return addresses.getSelectedItem() == null ? "" : addresses.getSelectedItem().toString();
    }

    /**
     * Copies the combo entries in display order, so addresses added through OK come newest first.
     */
    public List<String> getAddressesHistory(){
        List<String> result = new ArrayList<String>(addresses.getItemCount());
        for (int i = 0; i < addresses.getItemCount(); ++i) {
            result.add(addresses.getItemAt(i).toString());
        }
        return result;
    }
    
    
    private void checkOkButton() {

        // The editor's live text is checked, so every keystroke is judged as typed.
        JTextField button = (JTextField)addresses.getEditor().getEditorComponent();
        String addressString = button.getText();
        boolean validFormat = addressString.matches(IP_ADDRESS_REGEX);

        boolean used = false;
        for(DeviceAddress address : existingAddresses){
            if(address.toString().equals(addressString)){
                used = true;
                break;
            }
        }
        okButton.setEnabled(validFormat && !used);
        // A taken address is shown gray, alongside the disabled OK button.
        button.setForeground(used ? Color.GRAY : Color.BLACK);
    }
    
}
