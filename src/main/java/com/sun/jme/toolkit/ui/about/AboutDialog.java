package com.sun.jme.toolkit.ui.about;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * The AboutDialog is a dialog box that displays information about the product.
 * The main content of the dialog is passed into the constructor, along with
 * an optional component for the west side.
 */
public class AboutDialog extends JDialog {

    // --- PUBLIC INTERFACE ---------------------------------------------------

    /**
     * Instantiates a new AboutDialog with the specified owner frame,
     * layout, main content and optional west component.
     *
     * @param parent the parent frame
     * @param layout the layout of the content pane
     * @param p the primary panel in the center
     * @param isomorphicSpacer the optional component on the left side of the
     *      dialog
     */
    public AboutDialog(Frame parent, BorderLayout layout, Component p,
            Component isomorphicSpacer) {
        // Hmm, skip
        super(parent);

        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());

        AccessibleContext accessibleContext = getAccessibleContext();
        accessibleContext.setAccessibleName("About dialog");
        accessibleContext.setAccessibleDescription(
                "A dialog with information about the CDC Toolkit");

        getContentPane().setLayout(layout);
        getContentPane().add("Center", p);

        getContentPane().add("South", new ButtonPanel(this));

        if (isomorphicSpacer != null) {
            getContentPane().add(isomorphicSpacer, "West");
        }

        /* This dialog may not be resized. */
        setResizable(false);

        /* Gracefully handle Escape key. */
        Action escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                ok();
            }
        };

        // Bound on the root pane for focused descendants, so Escape closes the dialog whichever
        // child has focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapeAction);

        // The action object serves as its own key, so the input map value and this action map key
        // must stay the same object.
        getRootPane().getActionMap().put(escapeAction, escapeAction);

        // Runs after all content is added, and setVisible centers using this packed size.
        pack();
    }

    /**
     * Centers the dialog over its owner, kept on screen, before showing it.
     */
    public void setVisible(boolean visible) {
        if (visible) {

            Rectangle r = getOwner().getBounds();
            Point c = new Point(r.x + (r.width / 2), r.y + (r.height / 2));

            Dimension mySize = getSize();

            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenSize = toolkit.getScreenSize();

            // The right and bottom edges are kept on screen first, and the later max with 0 wins
            // when the dialog is larger than the screen. Example: owner centre x 1000, dialog
            // width 300, screen width 1024 gives min(850, 724) = 724.
            int x = Math.min(c.x - (mySize.width / 2),
                    screenSize.width - mySize.width);
            int y = Math.min(c.y - (mySize.height / 2),
                    screenSize.height - mySize.height);

            x = Math.max(0, x);
            y = Math.max(0, y);

            setLocation(x, y);
        }
        super.setVisible(visible);
    }

    /**
     * Hides rather than disposes, so the same dialog can be shown again.
     */
    public void ok() {
        setVisible(false);
    }
}
