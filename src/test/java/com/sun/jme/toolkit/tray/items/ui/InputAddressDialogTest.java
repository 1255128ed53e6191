/*
 * Drives an InputAddressDialog the way a user would, from the event thread, while getAddress runs
 * on its own thread and returns only once OK or Cancel closes the dialog. find walks the dialog's
 * component tree to reach the address combo box and the buttons, and type enters one text, reads
 * whether OK is enabled, and clicks OK when it is. The tests wait until the dialog is visible
 * before typing, and join the asking thread to read the result. The history check starts with ten
 * addresses and expects the new address first with the list kept at ten.
 */
package com.sun.jme.toolkit.tray.items.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Addresses dialog's input of a new address: which text it accepts, and its history.
 */
public class InputAddressDialogTest {
    /**
     * Depth-first search returning the first match, or null. With a text given, the component is
     * cast to JButton to compare labels, so a text may only be passed when type is JButton.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the open dialog, tells whether OK is enabled, and clicks OK if so. */
    private static boolean type(final InputAddressDialog dialog, final String text) throws Exception {
        // Brings the OK button's state back from the event thread, where invokeAndWait runs the
        // Runnable.
        final AtomicReference<Boolean> enabled = new AtomicReference<Boolean>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JComboBox box = find(dialog.getContentPane(), JComboBox.class, null);
                ((JTextField) box.getEditor().getEditorComponent()).setText(text);
                box.setSelectedItem(text);
                JButton ok = find(dialog.getContentPane(), JButton.class, "OK");
                enabled.set(ok.isEnabled());
                if (ok.isEnabled()) {
                    ok.doClick();
                }
            }
        });
        return enabled.get();
    }

    @Test
    public void acceptsOnlyWellFormedUnusedAddressesAndKeepsTheNewestFirst() throws Exception {
        List<String> history = new ArrayList<String>();
        for (int i = 1; i <= 10; i++) {
            history.add("10.0.0." + i);
        }
        final InputAddressDialog dialog = new InputAddressDialog(new JDialog(), history, "10.0.0.1");
        final List<DeviceAddress> used = Arrays.<DeviceAddress>asList(new DeviceIpAddress("10.0.0.5"));
        // "none" differs from both null and any address, so the result shows whether getAddress
        // returned at all.
        final AtomicReference<String> result = new AtomicReference<String>("none");
        Thread asking = new Thread() {
            public void run() {
                result.set(dialog.getAddress(used));
            }
        };
        asking.start();
        while (!dialog.isVisible()) {
            Thread.sleep(50);
        }
        // In turn: empty text, only three octets, an octet above 255, and an address already in
        // use are refused; only the last, well-formed and unused, enables OK and closes the
        // dialog.
        assertFalse(type(dialog, ""));
        assertFalse(type(dialog, "10.0.0"));
        assertFalse(type(dialog, "300.1.2.3"));
        assertFalse(type(dialog, "10.0.0.5"));
        assertTrue(type(dialog, "192.168.1.20"));
        asking.join(5000);

        assertEquals("192.168.1.20", result.get());
        List<String> newHistory = dialog.getAddressesHistory();
        assertEquals(10, newHistory.size());
        assertEquals("192.168.1.20", newHistory.get(0));
        assertFalse(newHistory.contains("10.0.0.10"));
        dialog.dispose();
    }

    @Test
    public void cancelGivesNoAddress() throws Exception {
        final InputAddressDialog dialog = new InputAddressDialog(new JDialog(), new ArrayList<String>(), "");
        final AtomicReference<String> result = new AtomicReference<String>("none");
        Thread asking = new Thread() {
            public void run() {
                result.set(dialog.getAddress(new ArrayList<DeviceAddress>()));
            }
        };
        asking.start();
        while (!dialog.isVisible()) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The button is clicked on the event thread like the other input, and the asking
                // thread ends after it.
                find(dialog.getContentPane(), JButton.class, "Cancel").doClick();
            }
        });
        asking.join(5000);
        // Cancel makes getAddress return null instead of an address.
        assertNull(result.get());
        dialog.dispose();
    }
}
