/*
 * Puts a tray icon with a sectioned Swing popup menu into the system tray and shows notifications
 * through it. Menu items are kept per section in position-ordered maps, so each new item can be
 * inserted at the right popup index between the separators that divide the sections. start builds
 * the icon and picks the notifier: Growl on Mac OS X when it reports a usable state, and the
 * icon's own balloon message otherwise. showMessage therefore depends on start having run. The
 * default item handed to the icon is whichever one addItem recorded before start.
 */
package com.sun.jme.toolkit.tray;

import com.growl.GrowlWrapper;
import com.sun.kvem.util.ToolkitResources;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.util.EnumMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 *
 * Tray adapter for Java 6
 *
 */
class Java6Adapter implements SystemTrayAdapter {

    private static class GrowlCannotStartException extends Exception {
    }

    private interface MessageNotifier {

        public void showMessage(String caption, String message);
    }

    private static class GrowlNotifier implements MessageNotifier {

        private static final String NOTIFICATION_1 = "General notification";
        private GrowlWrapper growl =
                new GrowlWrapper(System.getProperty("device-manager.title"), "device-manager",
                new String[]{NOTIFICATION_1}, new String[]{NOTIFICATION_1});

        public GrowlNotifier() throws GrowlCannotStartException {
            // a non-zero state means Growl is not available
            if (growl.getState() != 0) {
                throw new GrowlCannotStartException();
            } // end of if ()
        }

        public void showMessage(String caption, String message) {
            growl.notify(NOTIFICATION_1, caption, message);
        }
    }

    private class DefaultNotifier implements MessageNotifier {

        public DefaultNotifier() {
        }

        public void showMessage(String caption, String annotation) {
            icon.displayMessage(caption, annotation, TrayIcon.MessageType.NONE);
        }
    }
    private static Logger LOGGER = Logger.getLogger(Java6Adapter.class);

    private Map<IconSection, NavigableMap<Integer, IconItem>> generateBlankEnumMap() {
        Map<IconSection, NavigableMap<Integer, IconItem>> rv =
                new EnumMap<IconSection, NavigableMap<Integer, IconItem>>(IconSection.class);
        for (IconSection section : IconSection.values()) {
            rv.put(section, new TreeMap<Integer, IconItem>());
        } // end of for ()
        return rv;
    }

    /**
     * Creates one separator fewer than there are sections, so section k's items go after the kth
     * separator.
     */
    private static JPopupMenu generateSectionedPopup() {
        JPopupMenu rv = new JPopupMenu();
        for (int i = 0; i < IconSection.values().length - 1; i++) {
            rv.addSeparator();
        } // end of for ()
        return rv;
    }
    private TrayIcon icon;
    /**
     * Keyed by section in enum order, which is also the menu order; each TreeMap maps a position
     * to the item holding it.
     */
    private Map<IconSection, NavigableMap<Integer, IconItem>> itemMap = generateBlankEnumMap();
    private JPopupMenu popup = generateSectionedPopup();
    private IconItem defaultItem;
    private MessageNotifier notifier;

    /**
     * Gives "/com/sun/jme/toolkit/tray/icon_mac.png" on Mac OS X and
     * "/com/sun/jme/toolkit/tray/icon.png" elsewhere.
     */
    private String getIconPath() {
        StringBuilder rv = new StringBuilder("/com/sun/jme/toolkit/tray/icon");
        rv.append((System.getProperty("os.name").equals("Mac OS X")) ? "_mac" : "");
        rv.append(".png");
        return rv.toString();
    }

    /**
     * Any exception during setup is logged rather than thrown to the caller.
     */
    public void start() throws AWTException {
        try {
            if (!SystemTray.isSupported()) {
                LOGGER.warn("Cannot create tray icon!");
                return;
            }
            initializeIcon();
            SystemTray.getSystemTray().add(icon);
            if (System.getProperty("os.name").equals("Mac OS X")) {
                try {
                    this.notifier = new GrowlNotifier();
                } catch (GrowlCannotStartException e) {
                    this.notifier = new DefaultNotifier();
                } // end of try-catch
            } else {
                this.notifier = new DefaultNotifier();
            }
        } catch (Exception e) {
            LOGGER.error("Error during the tray initialization", e);
        }
    }

    private void initializeIcon() throws Exception {
        icon = new DMTrayIcon(Toolkit.getDefaultToolkit().getImage(TrayIconManager.class.getResource(getIconPath())),
                ToolkitResources.format("TRAY.TITLE", System.getProperty("product.shortname")),
                this.popup,
                this.defaultItem == null ? null : this.defaultItem.getMenuItem());
        icon.setImageAutoSize(true);
    }

    public void stop() {
    }

    /**
     * Sums, for each section before the target, its item count plus one for its trailing
     * separator, then adds the position inside the target section; e.g. two items in the first
     * section and position 1 in the second gives 2 + 1 + 1 = 4.
     */
    private int sectionToMenuIndex(int position, IconSection section) {
        int rv = 0;
        for (IconSection s : IconSection.values()) {
            if (section == s) {
                rv += position;
                break;
            } else {
                rv += itemMap.get(s).size() + 1;
            } // end of if-else
        } // end of for ()
        return rv;
    }

    public void addItem(final IconItem item) {
        if (item.isDefault()) {
            this.defaultItem = item;
        } // end of if ()

        // Invisible items may still become the default, but they are never added to the map or the
        // menu.
        if (item.isVisible()) {
            this.itemMap.get(item.getSection()).put(item.getPosition(), item);
            // Counts the items with a smaller position in the same section, which gives the item's
            // offset within its section's slice of the menu.
            int position = itemMap.get(item.getSection()).headMap(item.getPosition()).size();
            popup.insert(item.getMenuItem(), sectionToMenuIndex(position, item.getSection()));
        }
    }

    @Override
    public void showMessage(String caption, String message) {
        this.notifier.showMessage(caption, message);
    }
}
