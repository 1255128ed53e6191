package com.oracle.jme.toolkit.logging.core.system;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.sun.jme.toolkit.device.outputredirect.api.OutputRedirection;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.remoting.client.api.DeviceConnectionManager;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Represents device system console and provides methods to read it and dump into log file
 */
public class SystemConsole {

    private static final Logger LOGGER = Logger.getLogger(SystemConsole.class);

    private DeviceConnectionManager deviceConnectionManager;
    private AtomicInteger deviceIdHolder;
    private WorkdirHelper workdirHelper;
    private String deviceName;
    private LogFile logFile;
    private SystemOutputLogger standardLogger;
    private SystemOutputLogger errorLogger;
    private Object errorOutputDisabler;

    /**
     * Sets the connection manager, through which this object will connect to device services in order to get access to
     * the system output.
     *
     * @param deviceConnectionManager object, which manages the device connection
     */
    public void setDeviceConnectionManager(DeviceConnectionManager deviceConnectionManager) {
        this.deviceConnectionManager = deviceConnectionManager;
    }

    /**
     * Sets the holder of related device id value.
     *
     * @param deviceIdHolder thread-safe reference to related device id value
     */
    public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
        this.deviceIdHolder = deviceIdHolder;
    }

    /**
     * Sets the workdir helper, which provides device working directory information.
     *
     * @param workdirHelper the workdir helper
     */
    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }

    /**
     * Sets the name of device, from which this console is being read.
     *
     * @param deviceName device name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Sets an object, which, when present, makes the system error output reported as unavailable.
     *
     * @param errorOutputDisabler the controlling object
     */
    public void setErrorOutputDisabler(Object errorOutputDisabler) {
        this.errorOutputDisabler = errorOutputDisabler;
    }

    /**
     * Returns the log file, where system console contents are dumped.
     *
     * @return log file object
     */
    public LogFile getLogFile() {
        return logFile;
    }

    /**
     * Indicates whether system error output is being dumped.
     *
     * @return true if error output is being dumped
     */
    public boolean hasErrorOutput() {
        // True only if no disabler is set and a separate error reader was created. When stderr
        // shares the stdout port, no error reader exists and this stays false.
        return (errorOutputDisabler == null) && (errorLogger != null);
    }

    /**
     * Opens the device system console.
     */
    public void start() {
        try {
            // The device id is read once, here. Changing the holder later does not affect an
            // already opened console.
            ObjectServerConnection device = deviceConnectionManager.openDeviceConnection(deviceIdHolder.get());
            OutputRedirection redirection = (OutputRedirection) device.findObject(OutputRedirection.class,
                    "OutputRedirection");

            if (redirection == null) {
                LOGGER.error("Failed to get access to system console");
            } else {
                // One log file is shared by both readers. Each reader tags its lines with its own
                // level, so the viewer can filter them apart.
                File temp = new File(workdirHelper.deviceWorkDirectory(deviceName), "temp");
                temp.mkdirs();
                logFile = new LogFile(new File("system.output"), true, "\n", temp, SystemLogLevel.values());

                int stdoutPortNumber = redirection.getStdoutPortNumber();
                int stderrPortNumber = redirection.getStderrPortNumber();

                standardLogger = new SystemOutputLogger(logFile, stdoutPortNumber, SystemLogLevel.STANDARD);

                // When both streams come in on one port, the standard reader already receives
                // everything. No second reader is opened, and hasErrorOutput() then reports false.
                if (stderrPortNumber != stdoutPortNumber) {
                    errorLogger = new SystemOutputLogger(logFile, stderrPortNumber, SystemLogLevel.ERROR);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged. State may be left partly set, e.g. logFile created but
            // standardLogger null when the socket connect throws. stop() copes with each field
            // being null.
            LOGGER.error("Failed to get access to system console", ex);
        }
    }

    /**
     * Closes system console and the log file.
     */
    public void stop() {
        // Readers are stopped first. Each stop() waits for its thread to finish appending, so no
        // line is written to a closed log file.
        if (standardLogger != null) {
            standardLogger.stop();
        }
        if (errorLogger != null) {
            errorLogger.stop();
        }
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException ioex) {
                //NOP 
            }
            // try to delete the temporary file, on failure schedule deletion on JVM shutdown
            File logFilePointer = logFile.getLogFilePointer();
            if (!logFilePointer.delete()) {
                logFilePointer.deleteOnExit();
            }
        }
    }
}
