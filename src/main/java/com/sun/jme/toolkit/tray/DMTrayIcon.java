/*
 * Shows a Swing popup menu from an AWT tray icon by anchoring it to one shared, undecorated,
 * always-on-top dialog. The dialog is placed at the click and made visible, then hidden again when
 * the menu closes. A popup trigger on press or release opens the menu, and a plain left click
 * fires the default menu item instead.
 */
package com.sun.jme.toolkit.tray;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class DMTrayIcon extends TrayIcon {

    /**
     * One dialog, shared by every instance, is the invisible owner that each popup menu is shown
     * on.
     */
    private static JDialog dialog = new JDialog((Frame) null, "TrayDialog");
    private JPopupMenu menu;
    private JMenuItem defaultMenuItem;
    private static PopupMenuListener popupListener;

    static {

        dialog.setUndecorated(true);
        dialog.setAlwaysOnTop(true);
        // Excluded from application modality so the menu stays usable while an application-modal
        // dialog is open.
        dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        // Hides the anchor dialog whenever a menu closes or is cancelled; setJPopupMenu keeps it
        // attached to the current menu.
        popupListener = new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // nothing to do
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                dialog.setVisible(false);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                dialog.setVisible(false);
            }

        };
    }

    public DMTrayIcon(Image image, String tooltip, JPopupMenu menu,
            JMenuItem defaultMenuItem) {
        super(image, tooltip);
        setJPopupMenu(menu);
        this.defaultMenuItem = defaultMenuItem;

        // Both press and release are checked because platforms differ in which of them reports the
        // popup trigger.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if ((e.getButton() == MouseEvent.BUTTON1) && (DMTrayIcon.this.menu != null)
                        && (DMTrayIcon.this.defaultMenuItem != null)) {
                    DMTrayIcon.this.defaultMenuItem.doClick();
                }
            }

            public void mousePressed(MouseEvent e) {
                showJPopupMenu(e);
            }

            public void mouseReleased(MouseEvent e) {
                showJPopupMenu(e);
            }
        });
    }

    private void showJPopupMenu(MouseEvent event) {
        if (event.isPopupTrigger() && (this.menu != null)) {

            Dimension d = menu.getPreferredSize();
            // Opens the menu above the click; if that would go past the top, e.g. y 10 with a
            // 120-pixel-high menu gives -110, the click's own y is used.
            int yPos = event.getY() - d.height;
            dialog.setLocation(event.getX(), yPos < 0 ? event.getY() : yPos);
            dialog.setVisible(true);

            if (defaultMenuItem != null) {
                defaultMenuItem.setFont(dialog.getFont()
                        .deriveFont(Font.BOLD));
            }

            menu.show(dialog.getContentPane(), 0, 0);
            dialog.toFront();
        }
    }

    public JPopupMenu getJPopupMenu() {
        return this.menu;
    }

    public void setJPopupMenu(JPopupMenu menu) {
        // Detach the shared listener so a replaced menu no longer hides the dialog.
        if (this.menu != null) {
            this.menu.removePopupMenuListener(popupListener);
        }
        this.menu = menu;
        menu.addPopupMenuListener(popupListener);
    }

}
