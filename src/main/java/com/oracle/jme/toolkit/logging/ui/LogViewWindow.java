/*
 * Shows a log file's text for a level picked from a combo box, with a line count, and re-reads the
 * whole view whenever the level changes, Clear is pressed, or a line is appended. The constructor
 * builds the controls, subscribes to the log, and unsubscribes when the window closes. Each of
 * these paths ends in refresh(), which reads the counters for the selected level and fetches every
 * line in one call. Appends are passed to the Swing event thread before refresh() runs.
 */
package com.oracle.jme.toolkit.logging.ui;

import com.oracle.jme.toolkit.logging.core.LogAppendEvent;
import com.oracle.jme.toolkit.logging.core.LogCounters;
import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.oracle.jme.toolkit.logging.core.LogListener;
import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * A window on a log file: its lines of the level chosen (the levels the subclass offers), their
 * count, kept up to date as lines are appended; Clear empties the log, Help opens the help.
 */
public abstract class LogViewWindow extends JFrame implements LogListener {
    private static final Logger LOGGER = Logger.getLogger(LogViewWindow.class);

    /**
     * These initializers call the subclass's abstract methods after the superclass constructors
     * but before the subclass's own fields are set, so their results must not depend on those
     * fields.
     */
    private final LogFile logFile = getLogFile();
    private final LogLevel[] levels = getFilterLogLevels();
    private final JComboBox levelBox = new JComboBox();
    private final JTextArea text = new JTextArea(25, 80);
    private final JLabel counters = new JLabel(" ");

    public LogViewWindow(DeviceFrame deviceFrame, Action helpAction) {
        setTitle(ToolkitResources.getString("LOG_VIEW." + getUIKey() + ".TITLE"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        text.setEditable(false);
        for (LogLevel level : levels) {
            levelBox.addItem(ToolkitResources.getString(level.getDisplayNameUIKey()));
        }
        // Starts on the last level, which shows the most. The listener is added only afterwards,
        // so this selection does not trigger a refresh; the explicit refresh() below does that.
        levelBox.setSelectedIndex(levels.length - 1);
        levelBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        JPanel top = new JPanel();
        top.add(new JLabel(ToolkitResources.getString("LOG_VIEW.LEVEL")));
        top.add(levelBox);
        JButton clear = new JButton(ToolkitResources.getString("LOG_VIEW.CLEAR"));
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    logFile.clear();
                } catch (IOException ex) {
                    LOGGER.error("Cannot clear the log", ex);
                }
                // Runs even when clearing failed, so the view shows whatever the log holds
                // afterwards.
                refresh();
            }
        });
        // With no log, Clear stays disabled, so its listener never calls clear() on a null log.
        clear.setEnabled(logFile != null);
        top.add(clear);
        if (helpAction != null) {
            top.add(new JButton(helpAction));
        }
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(counters, BorderLayout.SOUTH);
        if (logFile != null) {
            logFile.addLogListener(this);
            addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    // With DISPOSE_ON_CLOSE, windowClosed fires after disposal. Detaching here
                    // keeps the log from refreshing a window that is gone.
                    logFile.removeLogListener(LogViewWindow.this);
                }
            });
        }
        refresh();
        pack();
        setLocationRelativeTo(deviceFrame);
    }

    /** The key of the window's texts (LOG_VIEW.key.TITLE). */
    protected abstract String getUIKey();

    /** The log to show, null when there is none. */
    protected abstract LogFile getLogFile();

    /** The levels the window filters by, the last one showing the most (it is shown first). */
    protected abstract LogLevel[] getFilterLogLevels();

    public void lineAppended(LogAppendEvent logAppendEvent) {
        // Appends can be reported on any thread, and Swing components must be updated on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    private void refresh() {
        if (logFile == null) {
            text.setText(ToolkitResources.getString("LOG_VIEW.NO_LOG"));
            return;
        }
        // getSelectedIndex() returns -1 when nothing is selected, and Math.max then falls back to
        // the first level.
        LogLevel level = levels[Math.max(0, levelBox.getSelectedIndex())];
        LogCounters logCounters = logFile.getLogCounters(level);
        int lines = logCounters.getNumberOfLines();
        // Each line's characters plus one view separator per line. For example, 3 lines holding 40
        // characters with a 1-character separator give 40 + 3 * 1 = 43.
        int length = logCounters.getNumberOfCharacters() + lines * logFile.getViewLineSeparator(level).length();
        try {
            // With zero lines the area is emptied without reading the log, so -1 is never passed.
            text.setText(lines == 0 ? "" : logFile.getText(0, length, lines - 1, level).toString());
        } catch (IOException e) {
            // On a read failure the old text stays, but the line count below is still updated.
            LOGGER.error("Cannot read the log", e);
        }
        counters.setText(ToolkitResources.format("LOG_VIEW.LINES", new Object[] {lines}));
    }
}
