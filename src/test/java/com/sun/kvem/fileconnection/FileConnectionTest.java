/*
 * The first test wires an EventBridge to a ProcessLime and to an external events window through a
 * data provider manager. It then builds the roots bridge on a temporary filesystem folder and
 * drives the UI panel's Unmount and Remount buttons for one root. After each click it checks that
 * the folder moved, the unmounted list, and the event queued for the device with the root's name
 * as data. The second test has DirectoryHelper measure, copy and delete a small tree, with
 * progress listeners that record totals or interrupt the helper.
 */
package com.sun.kvem.fileconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.emulator.events.EventDataProviderManager;
import com.sun.kvem.ExternalEventGeneratorWin;
import com.sun.kvem.midp.DirectoryHelper;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.standin.ProcessLime;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file connection panel's roots: mounting and unmounting move the root's folder and tell the
 * device, which asks the external events window for the root's name; the folder operations
 * under Mount Copy and Delete.
 */
public class FileConnectionTest {
    /**
     * A fresh folder is made for each test, holding the mounted and unmounted roots or the copy
     * source and target.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mountedAndUnmountedRootsReachTheDevice() throws Exception {
        // The bridge takes events for the device; the data manager, holding the window, is where
        // event data is fetched from by key.
        EventBridge events = new EventBridge();
        events.setLime(new ProcessLime());
        EventDataProviderManager data = new EventDataProviderManager();
        events.setEventDataProviderManager(data);
        ExternalEventGeneratorWin window = new ExternalEventGeneratorWin();
        data.addEventDataProvider(window);

        // The full name is needed because this package has its own FileConnEventGenPanel: this one
        // holds the roots, and the local one is the UI driving it through setBridge.
        com.sun.kvem.midp.FileConnEventGenPanel roots = new com.sun.kvem.midp.FileConnEventGenPanel();
        roots.setRootDir(new File(folder.getRoot(), "filesystem"));
        roots.setUnmountedRootDir(new File(folder.getRoot(), "unmounted"));
        roots.setInherentRoot("root1");
        roots.setEventManager(events);
        roots.create();
        // The folder is made after create but before the panel starts, and the first list then
        // offers it as cards/.
        new File(folder.getRoot(), "filesystem/cards").mkdir();
        FileConnEventGenPanel panel = new FileConnEventGenPanel();
        panel.setBridge(roots);
        panel.setExternalEventManager(window);
        panel.start();
        window.start();
        try {
            // Lists are gathered in component order; the test relies on index 0 being the mounted
            // roots and index 1 the unmounted ones.
            JList[] lists = lists(panel, new ArrayList<JList>()).toArray(new JList[0]);
            lists[0].setSelectedValue("cards/", false);
            button(panel, "Unmount").doClick();
            assertFalse(new File(folder.getRoot(), "filesystem/cards").exists());
            assertEquals(Arrays.asList("cards/"), new ArrayList<Object>(roots.getUnmountedRootsList()));
            // Each event comes back as four ints. The second one, 6001 here and 6000 after
            // remounting, is also the string key that fetches the root's name.
            assertArrayEquals(new int[] {11, 6001, 0, 0}, EventBridge.getEvents(false, 1000));
            assertEquals("cards/", EventBridge.getExternalEventData("6001"));

            lists[1].setSelectedValue("cards/", false);
            button(panel, "Remount").doClick();
            assertTrue(new File(folder.getRoot(), "filesystem/cards").isDirectory());
            assertArrayEquals(new int[] {11, 6000, 0, 0}, EventBridge.getEvents(false, 1000));
            assertEquals("cards/", EventBridge.getExternalEventData("6000"));
        } finally {
            // The window is disposed even when an assertion fails.
            window.dispose();
        }
    }

    @Test
    public void copyCountsAndDeletesFoldersUntilInterrupted() throws Exception {
        File source = folder.newFolder("source");
        new File(source, "sub").mkdir();
        // Two files of 10 and 30 bytes give a size of 40; with the sub folder counted, the count
        // is 3.
        write(new File(source, "a.txt"), 10);
        write(new File(source, "sub/b.bin"), 30);
        final List<String> done = new ArrayList<String>();
        DirectoryHelper helper = new DirectoryHelper();
        helper.registerProgressListener(new DirectoryHelper.ProgressListener() {
            public void updateProgress(DirectoryHelper.ProgressData progress) {
                done.add(progress.getBytes() + "/" + progress.getFilesCount());
            }
        });
        assertEquals(40, helper.getDirSize(source.getPath()));
        assertEquals(3, helper.getFilesCount(source.getPath()));
        // A path to a file rather than a folder gives -1.
        assertEquals(-1, helper.getDirSize(new File(source, "a.txt").getPath()));

        // The target's parent folder does not exist yet, so copyDir succeeding shows it makes
        // missing parents.
        File target = new File(folder.getRoot(), "target/copy");
        assertTrue(helper.copyDir(source.getPath(), target.getPath()));
        assertEquals(30, new File(target, "sub/b.bin").length());
        // The last progress report carries the full totals, 40 bytes and 3 entries.
        assertEquals("40/3", done.get(done.size() - 1));

        DirectoryHelper interrupting = new DirectoryHelper();
        final DirectoryHelper[] self = {interrupting};
        interrupting.registerProgressListener(new DirectoryHelper.ProgressListener() {
            public void updateProgress(DirectoryHelper.ProgressData progress) {
                self[0].interrupt();
            }
        });
        // The listener interrupts the helper on its first report, so deleteDir returns false and
        // leaves the folder in place. A fresh helper then deletes it.
        assertFalse(interrupting.deleteDir(target.getPath()));
        assertTrue(target.exists());
        assertTrue(new DirectoryHelper().deleteDir(target.getPath()));
        assertFalse(target.exists());
    }

    /**
     * Collects every JList depth-first in component order, without looking inside a JList.
     */
    private static List<JList> lists(Container container, List<JList> lists) {
        for (Component child : container.getComponents()) {
            if (child instanceof JList) {
                lists.add((JList) child);
            } else if (child instanceof Container) {
                lists((Container) child, lists);
            }
        }
        return lists;
    }

    /**
     * A depth-first search for the first button with the given text; a matching subtree is
     * searched twice. A null text throws NullPointerException once a button is reached.
     */
    private static JButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            } else if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    /**
     * Writes a file of size zero bytes.
     */
    private static void write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }
}
