/*
 * Builds the button row of an about dialog and the configuration dialog it can open. OK hides the
 * owner dialog. A More Information button is added only when the resource bundle has that key, and
 * it opens a modal dialog that lists selected system properties under localized labels. That
 * dialog has OK and Copy buttons, and one listener tells them apart by action command.
 * configString builds the text that is both shown and copied.
 */
package com.sun.jme.toolkit.ui.about;

import com.sun.kvem.util.ClipboardUtils;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * A panel with buttons.
 */
@SuppressWarnings("serial")
public class ButtonPanel extends JPanel {
    /** The owner dialog */
    private Dialog ownerFrame;

    /**
     * Sets the owner frame.
     * 
     * @param ownerFrame
     */
    public void setOwnerFrame(Dialog ownerFrame) {
        // The OK listener and showConfiguration read this field when they run, so a dialog set
        // here after construction is the one hidden and used as parent.
        this.ownerFrame = ownerFrame;
    }

    /**
     * Creates the button panel.
     * 
     * @param ownerFrame
     *            the parent dialog
     */
    public ButtonPanel(Dialog ownerFrame) {
        this.ownerFrame = ownerFrame;
        add(okButton());

        try {
            // The result is discarded because the lookup only tests that the key exists; when it
            // throws MissingResourceException, the empty catch leaves the More Information button
            // out.
            ToolkitResources.getBundle().getString("MORE_INFORMATION");
            add(buttonMore());
        } catch (MissingResourceException mrex) {
        }
    }

    /**
     * Returns the OK button.
     * 
     * @return OK button.
     */
    private JButton okButton() {
        JButton button = buttonOk();

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                ButtonPanel.this.ownerFrame.setVisible(false);
            }
        });

        return button;
    }

    /**
     * Returns the MORE INFORMATION button.
     * 
     * @return MORE INFORMATION button.
     */
    private JButton buttonMore() {
        JButton button = new ResourceButton("MORE_INFORMATION",
                "showConfiguration");
        button.setFocusable(true);
        button.setToolTipText(ToolkitResources.getString("MORE_INFORMATION_HELP"));
        // The mnemonic is the first character of the localized shortcut string, so an empty string
        // would make charAt throw.
        button.setMnemonic(ToolkitResources.getString("MORE_INFORMATION_SHORTCUT").charAt(0));

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                ButtonPanel.this.showConfiguration();
            }
        });

        return button;
    }

    /**
     * Shows the configuration dialog.
     */
    public void showConfiguration() {
        // Modal with the owner dialog as parent, so setVisible(true) below blocks until this
        // dialog is closed.
        final JDialog d = new JDialog(ownerFrame, true);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
        d.setTitle(ToolkitResources.getString("CONFIG_DIALOG_TITLE"));

        AccessibleContext ac = d.getAccessibleContext();
        ac.setAccessibleName("About dialog");
        ac.setAccessibleDescription("A dialog with information about the CDC Toolkit");

        final JButton copy = buttonCopy();
        final JButton ok = buttonOk();
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(ok);
        buttonPanel.add(copy);

        // One listener serves both buttons and tells them apart by the action commands "ok" and
        // "copy" that buttonOk and buttonCopy give their ResourceButtons.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (ae.getActionCommand().equals("ok")) {
                    d.setVisible(false);
                    d.dispose();
                } else if (ae.getActionCommand().equals("copy")) {
                    // The text is built again here rather than read from the text area.
                    ClipboardUtils.copy(ButtonPanel.configString());
                }
            }
        };

        ok.addActionListener(listener);
        copy.addActionListener(listener);
        // The content pane uses BorderLayout, so the scroll pane, added with no constraint, fills
        // the center above the buttons.
        d.getContentPane().add("South", buttonPanel);
        d.getContentPane().add(scrollPane());

        d.pack();
        WindowUtils.center(d, d);
        d.setVisible(true);
        ok.requestFocus();
    }

    /**
     * Returns the configuration string.
     */
    static String configString() {
        // Entries come in pairs: a system property name followed by the resource key of its label.
        String[] keys = { "java.vendor", "JAVA_VENDOR", "java.version",
                "JAVA_VERSION", "os.name", "OS_NAME", "os.version",
                "OS_VERSION", "os.arch", "OS_ARCH", "user.region", "REGION",
                "user.language", "LANGUAGE", "emulator.home", "INSTALL_DIR" };

        StringBuffer sb = new StringBuffer(ToolkitResources.getString("VERSION_HTML"));
        Object[] args = new Object[2];

        int keysCount = keys.length;
        for (int i = 0; i < keysCount; i++) {
            String v = System.getProperty(keys[i]);
            if (v != null) {
                // When the property is set, this step moves i to its label key and the loop's
                // increment reaches the next property; for example, i=0 reads java.vendor, labels
                // it with JAVA_VENDOR, and the next pass starts at i=2.
                i++;
                String k = ToolkitResources.getString(keys[i]);
                sb.append("\n");
                args[0] = k;
                args[1] = v;
                sb.append(ToolkitResources.format("PROPERTY_FORMAT", args));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the OK button.
     * 
     * @return OK button.
     */
    private JButton buttonOk() {
        // The key goes to the JButton constructor, whose setText call ResourceButton overrides to
        // show the localized text.
        JButton button = new ResourceButton("OK", "ok");
        button.setFocusable(true);
        button.setToolTipText(ToolkitResources.getString("OK_HELP"));
        button.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));

        return button;
    }

    /**
     * Returns the COPY TO CLIPBOARD button.
     * 
     * @return COPY TO CLIPBOARD button.
     */
    private JButton buttonCopy() {
        JButton button = new ResourceButton("COPY_TO_CLIPBOARD", "copy");
        button.setFocusable(true);
        button.setToolTipText(ToolkitResources.getString("COPY_TO_CLIPBOARD_HELP"));
        button.setMnemonic(ToolkitResources.getString("COPY_TO_CLIPBOARD_SHORTCUT").charAt(0));

        return button;
    }

    /**
     * Returns the scroller pane.
     * 
     * @return scroller pane.
     */
    private JScrollPane scrollPane() {
        return (new JScrollPane(configArea(),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    }

    /**
     * Returns the configuration TextArea.
     * 
     * @return configuration TextArea.
     */
    private JTextArea configArea() {
        JTextArea conf = new JTextArea(9, 50);
        conf.setText(ButtonPanel.configString());
        // Moves the caret to the start so the view opens at the top of the text.
        conf.setCaretPosition(0);
        conf.setEditable(false);

        return conf;
    }
}
