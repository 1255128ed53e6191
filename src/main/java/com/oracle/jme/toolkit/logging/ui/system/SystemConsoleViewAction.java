/*
 * Swing action that opens one log window for the device system console, or refocuses it if it is
 * already showing. The window's log file and filter levels are read from the injected
 * SystemConsole whenever the window calls its overridden methods.
 */
package com.oracle.jme.toolkit.logging.ui.system;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.oracle.jme.toolkit.logging.core.system.SystemConsole;
import com.oracle.jme.toolkit.logging.core.system.SystemLogLevel;
import com.oracle.jme.toolkit.logging.ui.LogViewWindow;
import com.sun.jme.emulator.ui.frame.DeviceFrame;
import com.sun.jme.toolkit.ui.util.LocalizedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The Action for invoking the system console view in UI
 */
public class SystemConsoleViewAction extends LocalizedAction {

    private Action helpAction;
    private DeviceFrame deviceFrame;
    private SystemConsole systemConsole;
    private LogViewWindow logViewWindow;

    public void setHelpAction(Action helpAction) {
        this.helpAction = helpAction;
    }

    public void setDeviceFrame(DeviceFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }

    /**
     * Sets the system console object, which allows to get access to system console log file.
     *
     * @param systemConsole the instance of SystemConsole object, which should not be null
     */
    public void setSystemConsole(SystemConsole systemConsole) {
        // Must be set before the action is first performed, because the window's overrides
        // dereference this field without a null check.
        this.systemConsole = systemConsole;
    }

    public synchronized void actionPerformed(ActionEvent ev) {
        // Only a window that is currently showing is reused. Otherwise a fresh window replaces the
        // old reference.
        if (logViewWindow != null && logViewWindow.isShowing()) {
            logViewWindow.requestFocus();
        } else {
            logViewWindow = new LogViewWindow(deviceFrame, helpAction) {

                @Override
                protected String getUIKey() {
                    return "SYSTEM";
                }

                @Override
                protected LogFile getLogFile() {
                    // SystemConsole.getLogFile stays null until start has found the output
                    // redirection object and created the file.
                    return systemConsole.getLogFile();
                }

                @Override
                protected LogLevel[] getFilterLogLevels() {
                    // hasErrorOutput is false when stdout and stderr share one port, so no ERROR
                    // logger exists, or when an error-output disabler is set. In that case only
                    // ALL is offered. Otherwise ERROR, STANDARD and ALL are offered.
                    return systemConsole.hasErrorOutput() ? SystemLogLevel.values() : new LogLevel[]{
                            SystemLogLevel.ALL};
                }
            };
            logViewWindow.setVisible(true);
        }
    }
}
