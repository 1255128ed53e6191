/*
 * Drives the application management dialog with a stub run action that records each request and
 * serves a shared list of installed suites. The action is started on the event thread, and the
 * test polls the open windows until the dialog shows. It then selects the second suite and clicks
 * Run, Stop and Remove, pauses, and checks that the list shrank to one entry. Finally it closes
 * the dialog and checks that the requests arrived in click order.
 */
package com.sun.jme.toolkit.ui.actions;

import static org.junit.Assert.assertEquals;

import com.sun.jme.toolkit.ueiproxy.MIDletDescriptor;
import com.sun.jme.toolkit.ueiproxy.MIDletSuiteDescriptor;
import com.sun.jme.toolkit.ueiproxy.RunOptions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The application management dialog lists the installed suites and hands the run, stop and
 * removal of the one chosen to the run action.
 */
public class ManageApplicationsActionTest {
    /**
     * The stub's requests in the order they arrive, compared as a whole at the end.
     */
    private final List<String> asked = new ArrayList<String>();
    /**
     * A mutable list shared with the dialog through the stub: removeMIDletSuite deletes from it,
     * and the later size check expects one entry.
     */
    private final ArrayList<MIDletSuiteDescriptor> installed = new ArrayList<MIDletSuiteDescriptor>(Arrays.asList(
            new MIDletSuiteDescriptor("Hello", "Me"), new MIDletSuiteDescriptor("Icons", "Me")));

    /**
     * A depth-first search for the first component of the given type, matched by button text when
     * text is not null. The cast means a text can only be used when the type is JButton; any other
     * component throws ClassCastException. A matching subtree is searched twice, once to test it
     * and once to return the match.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return type.cast(child);
            } else if (child instanceof Container && find((Container) child, type, text) != null) {
                return find((Container) child, type, text);
            }
        }
        return null;
    }

    @Test
    public void chosenSuiteIsRunStoppedAndRemoved() throws Exception {
        ManageApplicationsAction action = new ManageApplicationsAction();
        action.setRunMIDletSuiteAction(new RunMIDletSuiteAction() {
            public ArrayList<MIDletSuiteDescriptor> getMIDletSuitesDescriptors() {
                return installed;
            }

            public boolean runMIDletSuite(MIDletDescriptor midlet, String className, RunOptions ro) {
                // ArrayList.add returns true, so the run is reported as successful.
                return asked.add("run " + midlet.getSuiteName());
            }

            public void stopMIDletSuite(MIDletDescriptor midlet) {
                asked.add("stop " + midlet.getSuiteName());
            }

            public void removeMIDletSuite(MIDletSuiteDescriptor suite) {
                asked.add("remove " + suite.getName());
                installed.remove(suite);
            }
        });
        // invokeLater lets the test thread go on to find the dialog even if showing it blocks the
        // event task until the dialog closes.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        JDialog dialog = null;
        // Polls up to 100 times at 50 ms, about five seconds; if no dialog shows, shown stays null
        // and the next step fails.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        final JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            JList list = find(shown, JList.class, null);
            assertEquals(2, list.getModel().getSize());
            // Index 1 is the Icons suite, so every recorded request names Icons.
            list.setSelectedIndex(1);
            find(shown, JButton.class, "Run").doClick();
            find(shown, JButton.class, "Stop").doClick();
            find(shown, JButton.class, "Remove").doClick();
        });
        // A fixed pause gives the work started by the clicks time to finish before the size check.
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(1, find(shown, JList.class, null).getModel().getSize());
            // Close is clicked last so the dialog does not stay open after the test.
            find(shown, JButton.class, "Close").doClick();
        });
        assertEquals(Arrays.asList("run Icons", "stop Icons", "remove Icons"), asked);
    }
}
