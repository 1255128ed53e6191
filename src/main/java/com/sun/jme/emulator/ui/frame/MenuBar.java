/*
 * Keeps the tool bar as a client property for the device frame to place, and start binds F10 in
 * the focused window to an action that does nothing, which takes precedence over the look and
 * feel's F10 binding.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.ui.util.ToolBar;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

public class MenuBar extends JMenuBar {

    public void setToolBar(ToolBar toolBar) {
        putClientProperty(ToolBar.class, toolBar);
    }

    public void start() {
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "doNothing");
        getActionMap().put("doNothing", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
            }
        });
    }
}
