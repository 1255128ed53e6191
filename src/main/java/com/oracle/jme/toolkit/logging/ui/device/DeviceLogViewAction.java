/*
 * Swing action that keeps at most one device log window per action. It focuses the window if it is
 * already showing and otherwise builds a new one. The window gets its UI key, log file and filter
 * levels from the methods overridden here.
 */
package com.oracle.jme.toolkit.logging.ui.device;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.oracle.jme.toolkit.logging.core.device.DeviceLogAppender;
import com.oracle.jme.toolkit.logging.core.device.DeviceLogLevel;
import com.oracle.jme.toolkit.logging.ui.LogViewWindow;
import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The Action for invoking the device log view in UI
 */
public class DeviceLogViewAction extends LocalizedAction {

    private Action helpAction;
    private DeviceFrame deviceFrame;
    private LogViewWindow logViewWindow;

    public void setHelpAction(Action helpAction) {
        this.helpAction = helpAction;
    }

    public void setDeviceFrame(DeviceFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }

    /**
     * Synchronized so that the showing check and window creation run as one step for concurrent
     * calls. A window that exists but is not showing, for example after it was closed, is replaced
     * by a new instance rather than shown again.
     */
    public synchronized void actionPerformed(ActionEvent ev) {
        if (logViewWindow != null && logViewWindow.isShowing()) {
            logViewWindow.requestFocus();
        } else {
            logViewWindow = new LogViewWindow(deviceFrame, helpAction) {

                @Override
                protected String getUIKey() {
                    return "DEVICE";
                }

                @Override
                protected LogFile getLogFile() {
                    // The log file comes from DeviceLogAppender's static accessor, not from a
                    // field of this action.
                    return DeviceLogAppender.getDeviceLog();
                }

                @Override
                protected LogLevel[] getFilterLogLevels() {
                    // Every device log level is offered as a filter.
                    return DeviceLogLevel.values();
                }
            };
            logViewWindow.setVisible(true);
        }
    }
}
