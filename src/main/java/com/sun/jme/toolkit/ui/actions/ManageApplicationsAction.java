/*
 * Opens a modal dialog listing the installed suites, which it reads through the run action on each
 * refresh: once before the dialog shows, then every second while it is open. Run, Stop and Remove
 * pass the selected suite to the run action, and Close disposes the dialog. List entries compare
 * by name and vendor, so the selection survives a refresh. If a refresh fails, the dialog is
 * disposed, an error is shown and no later refresh runs.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.RunOptions;
import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * The application management dialog: the suites installed on the device, each run, stopped or
 * removed through the device's application manager, as the run action carries it out; the list
 * follows the installed suites while it is open.
 */
@SuppressWarnings("serial")
public class ManageApplicationsAction extends LocalizedAction {
    /**
     * Must be set before the dialog opens, since it lists the suites and carries out each button's
     * request.
     */
    private RunMIDletSuiteAction runMIDletSuiteAction;
    /**
     * Owner of the dialog and of the error message, both placed over it.
     */
    private JFrame deviceFrame;

    public void setRunMIDletSuiteAction(RunMIDletSuiteAction runMIDletSuiteAction) {
        this.runMIDletSuiteAction = runMIDletSuiteAction;
    }

    public void setDeviceFrame(JFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }

    public void actionPerformed(ActionEvent e) {
        final DefaultListModel suites = new DefaultListModel();
        final JList list = new JList(suites);
        final JDialog dialog = new JDialog(deviceFrame, ToolkitResources.getString("MANAGE_APPLICATIONS.TITLE"), true);
        // An array so that the anonymous refresh and timer can set and read it; once true it stays
        // true.
        final boolean[] failed = {false};
        final Runnable refresh = new Runnable() {
            public void run() {
                // Kept so the same suite is selected again after the list is rebuilt, because
                // Entry.equals matches the fresh entry.
                Object selected = list.getSelectedValue();
                suites.clear();
                try {
                    List<MIDletSuiteDescriptor> installed = runMIDletSuiteAction.getMIDletSuitesDescriptors();
                    // A null result leaves the list empty.
                    for (int i = 0; installed != null && i < installed.size(); i++) {
                        suites.addElement(new Entry(installed.get(i)));
                    }
                    list.setSelectedValue(selected, false);
                } catch (AppManagerException | RuntimeException ex) {
                    // a device without an application manager (one started by hand) has none to list
                    failed[0] = true;
                    dialog.dispose();
                    // An application manager failure shows its own message, and any runtime
                    // failure shows the generic no-manager text.
                    String reason = ex instanceof AppManagerException ? ex.getMessage()
                            : ToolkitResources.getString("MANAGE_APPLICATIONS.NO_MANAGER");
                    JOptionPane.showMessageDialog(deviceFrame, ToolkitResources.format("MANAGE_APPLICATIONS.ERROR",
                            reason), ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // The first refresh runs before the dialog is built, so a failure returns without ever
        // showing it.
        refresh.run();
        if (failed[0]) {
            return;
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("RUN", new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                MIDletSuiteDescriptor suite = selected(list);
                if (suite != null) {
                    // A suite without MIDlets runs with an empty class name; otherwise its first
                    // MIDlet is used, for example classes [A, B] run A.
                    String className = suite.getMidletsCount() > 0 ? suite.getClassNames()[0] : "";
                    runMIDletSuiteAction.runMIDletSuite(new MIDletDescriptor(suite.getName(), suite.getVendor(), className),
                            className, new RunOptions());
                }
            }
        }));
        buttons.add(button("STOP", new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                MIDletSuiteDescriptor suite = selected(list);
                if (suite != null) {
                    String className = suite.getMidletsCount() > 0 ? suite.getClassNames()[0] : "";
                    runMIDletSuiteAction.stopMIDletSuite(new MIDletDescriptor(suite.getName(), suite.getVendor(), className));
                }
            }
        }));
        // Removes the whole suite, and the next timer refresh drops it from the list.
        buttons.add(button("REMOVE", new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                MIDletSuiteDescriptor suite = selected(list);
                if (suite != null) {
                    runMIDletSuiteAction.removeMIDletSuite(suite);
                }
            }
        }));
        buttons.add(button("CLOSE", new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        }));
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(420, 260);
        dialog.setLocationRelativeTo(deviceFrame);
        // The application manager carries the requests out in turn; the list follows it.
        Timer following = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Skips refreshing once a failure has disposed the dialog.
                if (!failed[0]) {
                    refresh.run();
                }
            }
        });
        following.start();
        // Modal, so this blocks until Close or a failed refresh disposes the dialog; the timer
        // still fires meanwhile and is stopped only then.
        dialog.setVisible(true);
        following.stop();
    }

    private static JButton button(String key, ActionListener listener) {
        JButton button = new JButton();
        // The key is prefixed, so "RUN" reads MANAGE_APPLICATIONS.RUN.
        ToolkitResources.setLocalizedText(button, ToolkitResources.getString("MANAGE_APPLICATIONS." + key));
        button.addActionListener(listener);
        return button;
    }

    private static MIDletSuiteDescriptor selected(JList list) {
        // Null when nothing is selected, so each button then does nothing.
        Entry entry = (Entry) list.getSelectedValue();
        return entry == null ? null : entry.suite;
    }

    /**
     * A suite as the list shows it.
     */
    private static class Entry {
        final MIDletSuiteDescriptor suite;

        Entry(MIDletSuiteDescriptor suite) {
            this.suite = suite;
        }

        public String toString() {
            return suite.getName() + " (" + suite.getVendor() + ")";
        }

        public boolean equals(Object other) {
            // Equality by the shown text lets setSelectedValue find the fresh entry for the same
            // suite; two suites with the same name and vendor compare equal.
            return other instanceof Entry && toString().equals(other.toString());
        }

        /**
         * Built from the same text as equals, so the two agree.
         */
        public int hashCode() {
            return toString().hashCode();
        }
    }
}
