/*
 * Adds a tray menu item that shows a log output window. start() creates one OutputFrame and
 * attaches its appender to the log4j root logger at once, so output is captured from then on even
 * before the frame is opened. The item is shown only when the stored arguments contain
 * "-XenableOutput", so setArguments() must run before isVisible() is asked.
 */
package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;
import com.sun.jme.toolkit.tray.items.ui.OutputFrame;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This class represents a menu item to display the output window of
 * the toolkit.  It is only visible if the toolkit was started with
 * the '-XenableOutput' option.
 *
 */
public class OutputItem extends JMenuItem implements IconItem {
    private ArrayList<String> arguments;
    public OutputItem() {
        super(ToolkitResources.getString("TRAY.OUTPUT"));
    }
    public void start() {
        final OutputFrame frame = new OutputFrame();
        // Runs whether or not the item is visible, so the appender receives root-logger output in
        // every case.
        Logger.getRootLogger().addAppender(frame.getAppender());
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                frame.setVisible(true);
            }
        });
    }
    public void setArguments(ArrayList<String> arguments) {
        this.arguments = arguments;
    }

    public JMenuItem getMenuItem() {
        return this;
    }
    public boolean isVisible() {
        // Needs an exact, case-sensitive match of the whole argument string.
        return arguments.contains("-XenableOutput");
    }
    public IconSection getSection() {
        return IconSection.GENERAL;
    }
    public int getPosition() {
        return Integer.MAX_VALUE;
    }

    public boolean isDefault() {
        return false;
    }
}
