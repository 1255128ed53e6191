/*
 * Shows an about dialog built from the frame, layout and components passed in through the setters.
 * The dialog is created on the first action and reused after that, so a frame or components set
 * later are not used, while the title is applied on every show.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.ui.about.AboutDialog;
import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * An action to show a dialog with information about the product.
 */
@SuppressWarnings("serial")
public class OpenAboutDialogAction extends LocalizedAction {
    private JFrame frame;
    private String title;
    private Component centerComponent;
    private Component westComponent;
    private transient JDialog aboutDialog;
    private BorderLayout layout = new BorderLayout();

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCenterComponent(Component centerComponent) {
        this.centerComponent = centerComponent;
    }

    public void setWestComponent(Component westComponent) {
        this.westComponent = westComponent;
    }

    public void setHgap(int hgap) {
        layout.setHgap(hgap);
    }

    public void setVgap(int vgap) {
        layout.setVgap(vgap);
    }

    public void actionPerformed(ActionEvent event) {
        aboutDialog();
        aboutDialog.setTitle(title);
        aboutDialog.setVisible(true);
    }

    /**
     * Synchronized so that concurrent first calls build only one dialog; the field is transient,
     * so after deserialization it is null and a new dialog is built.
     */
    private synchronized JDialog aboutDialog() {
        if(aboutDialog == null) {
            aboutDialog = new AboutDialog(frame, layout, centerComponent, westComponent);
        }
        return aboutDialog;
    }
}
