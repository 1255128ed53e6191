/*
 * Shows the external events frame beside the device frame, resized to fit. Both frames must be set
 * before the action fires; if the events frame is unset, nothing happens.
 */
package com.sun.kvem.cdc;

import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.util.WindowUtils;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

/**
 * Shows the external events window next to the device window.
 */
public class OpenExternalEventsWindowAction extends LocalizedAction {
    private JFrame deviceFrame, extEventManagerFrame;
    public void setExtEventManagerFrame(JFrame frame) {
        this.extEventManagerFrame = frame;
    }

    public void setDeviceFrame(JFrame frame) {
        this.deviceFrame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        if (extEventManagerFrame == null) return;
        // The width is fixed at 510, and the height is at least 700 but grows with the device
        // frame; a device height of 820 gives 820.
        extEventManagerFrame.setSize(510, Math.max(700, deviceFrame.getHeight()));
        WindowUtils.placeNextTo(extEventManagerFrame, deviceFrame);
        extEventManagerFrame.setVisible(true);
    }
    
}
