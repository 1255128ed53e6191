/*
 * A Swing menu bar whose start method binds F10, whenever its window has focus, to an action that
 * does nothing, so the key no longer activates the menu.
 */
package com.sun.jme.emulator.ui.frame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

public class MenuBar extends JMenuBar {
    public MenuBar() {
    }

    public void start() {
        // Keep F10 from opening the menu.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "doNothing");
        
        // The input-map entry only names an action; this registration supplies the handler that
        // the name resolves to.
        getActionMap().put("doNothing", new AbstractAction() { 
            public void actionPerformed(ActionEvent evt) {
                // Do nothing intentionally
            } 
        });
    }
}
