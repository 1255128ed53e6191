package com.sun.jme.toolkit.tray.items;

import com.sun.jme.toolkit.tray.IconItem;
import com.sun.jme.toolkit.tray.IconSection;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;

import javax.swing.JMenuItem;

/**
 * This class represents a menu item which will allow the user to shut
 * down the toolkit by releasing the shutdown latch.
 *
 * THIS MENU ITEM SHOULD ONLY EVER SIT ON THE BOTTOM OF THE MENU.
 *
 */
public class ExitItem extends JMenuItem implements IconItem {
    private CountDownLatch latch;
    public ExitItem() {
        super(ToolkitResources.getString("TRAY.EXIT"));
    }
    /**
     * The latch must be set before the item is clicked, or the click throws NullPointerException.
     * Each click counts the latch down by one.
     */
    public void start() {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                latch.countDown();
            }
        });
    }
    public void setShutdownLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public JMenuItem getMenuItem() {
        return this;
    }
    public boolean isVisible() {
        return true;
    }
    public IconSection getSection() {
        return IconSection.END;
    }
    /**
     * The largest possible position, which keeps this item at the bottom as the class comment
     * requires.
     */
    public int getPosition() {
        return Integer.MAX_VALUE;
    }

    public boolean isDefault() {
        /*
         * This service isn't meant to be overriden by plugins
         */
        return false;
    }
}
