/*
 * A one-line status panel that shows the latest message in a label and as its tooltip, and can
 * also forward each message to another MessagePrinter given through setDefaultMessagePrinter. Both
 * setInitialMessage and clean go through printMessage, so they forward as well.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.util.MessagePrinter;
import com.sun.kvem.util.WindowUtils;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel implements MessagePrinter {
    private static final String EMPTY = new String();

    private MessagePrinter defaultMessagePrinter;
    private JLabel messageLabel;

    public StatusBar() {
        messageLabel = new JLabel(EMPTY);
        initComponents();
    }

    public void setDefaultMessagePrinter(MessagePrinter defaultMessagePrinter) {
        this.defaultMessagePrinter = defaultMessagePrinter;
    }

    public void setInitialMessage(String message) {
        printMessage(message);
    }

    public void clean() {
        printMessage(EMPTY);
    }

    public void printMessage(String message) {
        // Messages are forwarded only once a printer has been set; until then they are shown only
        // in this panel.
        if(defaultMessagePrinter != null) {
            defaultMessagePrinter.printMessage(message);
        }

        messageLabel.setText(message);

        this.setToolTipText(message);
    }

    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        // The rigid area gives a 6-pixel left margin and, through the label font height, holds the
        // bar at one line's height even when the label has no text.
        add(Box.createRigidArea(new Dimension(6, WindowUtils.getDefaultLabelFontHeight())));
        add(messageLabel);
        add(Box.createHorizontalStrut(6));
    }
}
