/*
 * Builds the status bar shown under the device: a message label on the left, a tray of keyed icons
 * to its right, and optionally the memory indicator at the far right. Messages are also passed to
 * an optional default message printer. Icons are added, replaced and removed on the Swing event
 * thread, with one label per key and loaded images cached per URL. start must run after
 * setMemoryIndicator or the indicator is left out.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.util.MessagePrinter;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class StatusBar extends JPanel implements MessagePrinter {

    /** 
     * The minimal height of the status bar
     */
    private static final int STATUS_BAR_MIN_HEIGHT = 20;

    /**
     * For LOGGING
     */
    private static final Logger LOGGER = Logger.getLogger(StatusBar.class);

    /** 
     * The empty message text
     */
    private static final String EMPTY = new String(" ");

    /**
     * The message printer
     */
    private MessagePrinter defaultMessagePrinter;

    /** 
     * The message label
     */
    private JLabel messageLabel = new JLabel(EMPTY);

    /**
     * The label holding the icons
     */
    private JPanel iconTray = new JPanel();

    /** 
     * The icon labels by key
     */
    private Map<String, JLabel> labels = new HashMap<String, JLabel>();

    /** 
     * The loaded icons by URL
     */
    private Map<String, Icon> icons = new HashMap<String, Icon>();

    /**
     * The memory indicator
     */
    private MemoryIndicator memoryIndicator;

    /**
     * Message delimiter char
     */
    public static final char DELIMITER = '#';

    public void start() throws InterruptedException {
        initComponents();
    }

    public void setDefaultMessagePrinter(MessagePrinter defaultMessagePrinter) {
        this.defaultMessagePrinter = defaultMessagePrinter;
    }

    public void setMemoryIndicator(MemoryIndicator memoryIndicator) {
        this.memoryIndicator = memoryIndicator;
    }

    /**
     * Goes through printMessage, so the default printer receives it only if
     * setDefaultMessagePrinter was called first.
     */
    public void setInitialMessage(String message) {
        printMessage(message);
    }

    /**
     * Cleans the message
     */
    public void clean() {
        // Resets only the label text and this panel's tool tip; the default message printer is not
        // told.
        messageLabel.setText(EMPTY);
        setToolTipText(null);
    }

    /**
     * Print message in the status bar
     *
     * @param message to print
     */
    public void printMessage(String message) {
        if (defaultMessagePrinter != null) {
            defaultMessagePrinter.printMessage(message);
        }

        // The label is set on the calling thread, not through invokeLater.
        this.messageLabel.setText(message);
    }

    /**
     * Adds an icon to the status bar
     * @param url The URL of the icon
     * @param key The key of the icon
     */
    public void addIcon(final String key, String url) {
        addIcon(key, false, url);
    }

    /**
     * Adds an icon to the status bar
     * @param url The URL of the icon
     * @param key The key of the icon
     */
    public void addIcon(final String fullKey, final boolean truncateKey, final String url) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // With truncateKey, everything from the first '#' on is dropped, so "NET#2" and
                // "NET#3" share one label keyed "NET"; a '#' in first position leaves the key
                // whole.
                String key = new String(fullKey);
                int delimiterPosition = key.indexOf(DELIMITER);
                if (truncateKey && delimiterPosition > 0) {
                    key = key.substring(0, delimiterPosition);
                }

                if (key != null) {
                    JLabel jLabel = labels.get(key);

                    // A non-null URL adds or updates the label; a null URL removes it, which
                    // hideIcon relies on.
                    if (url != null) {
                        Icon icon = icons.get(url);
                        // An image that fails to load reports width -1 and is not cached, so the
                        // next call with that URL tries again; the label still gets that empty
                        // icon.
                        if (icon == null) {
                            icon = new ImageIcon(url, "");
                            if (icon.getIconWidth() == -1) {
                                LOGGER.error("Could not find file " + url);
                            } else {
                                icons.put(url, icon);
                            }
                        }

                        String hint = null;
                        // With a '#', the tool tip is the resource text for the part before it
                        // plus the rest in brackets, so "NET#2" gives the NET text followed by "
                        // [2]"; the null fallback below can therefore only apply to keys without
                        // '#'.
                        if (delimiterPosition < 0) {
                            hint = ToolkitResources.getString(fullKey);
                        } else {
                            hint = ToolkitResources.getString(fullKey.substring(0, delimiterPosition)) + " [" + fullKey.substring(delimiterPosition + 1, fullKey.length()) + "]";
                        }

                        if (hint == null) {
                            hint = fullKey;
                        }

                        // A new label is appended to the tray; with right-to-left orientation the
                        // first icon added sits rightmost and later ones to its left.
                        if (jLabel == null) {
                            jLabel = new JLabel();
                            labels.put(key, jLabel);
                            iconTray.add(jLabel);
                            jLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                        }
                        jLabel.setToolTipText(hint);

                        jLabel.setIcon(icon);
                    } else {
                        labels.remove(key);
                        if (jLabel != null) {
                            iconTray.remove(jLabel);
                        }
                    }
                } else {
                    LOGGER.warn("key null");
                    return;
                }


                revalidate();
                repaint();
            }
        });
    }

    /**
     * Removes an icon from the status bar
     * @param key The key of the icon
     */
    public void hideIcon(final String key) {
        final JLabel jLabel = labels.get(key);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Removal goes through addIcon with a null URL, which posts another runnable, so
                // the icon disappears on a later event-thread turn; the key is not truncated.
                addIcon(key, null);
            }
        });
    }

    /**
     * Initializes status bar dialog components
     */
    private void initComponents() {

        JPanel toolPanel = new JPanel();
        toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.X_AXIS));
        toolPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        
        int fontHeight = WindowUtils.getDefaultLabelFontHeight();
        if (fontHeight < STATUS_BAR_MIN_HEIGHT) {
            fontHeight = STATUS_BAR_MIN_HEIGHT;
        }
        // The rigid area's height, the label font height but at least 20 pixels, fixes the bar's
        // minimum height even with an empty message.
        toolPanel.add(Box.createRigidArea(new Dimension(6, fontHeight)));
        toolPanel.add(messageLabel);
        toolPanel.add(Box.createHorizontalStrut(60));
        iconTray.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.RIGHT);
        iconTray.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        iconTray.setLayout(layout);

        toolPanel.add(iconTray);
        toolPanel.add(Box.createHorizontalStrut(6));

        // Both cells get weight 1.0, so extra width is split between the message area and the
        // indicator column.
        setLayout(new GridBagLayout());
        add(toolPanel, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (memoryIndicator != null) {
            JPanel indicatorPanel = new JPanel();
            indicatorPanel.setLayout(new BorderLayout());
            // Placing the indicator at EAST of its own panel keeps it at its preferred width
            // against the right edge.
            indicatorPanel.add(memoryIndicator, BorderLayout.EAST);
            add(indicatorPanel, new GridBagConstraints(
                    1, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.EAST,
                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        }
    }
}
