package com.oracle.jme.toolkit.logging.core.device;

import com.oracle.jme.toolkit.logging.core.LogFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender to write device log lines/exceptions to a "viewable" log file as well.
 *
 */
public class DeviceLogAppender extends FileAppender {
    /**
     * The single active appender. The first call to activateOptions() sets it, and it is never
     * replaced. The shutdown hook and getDeviceLog() read it.
     */
    private static DeviceLogAppender deviceLogAppender;
    //the viewable log file...where all logging on device side goes..
    private LogFile logFile;
    //whether the viewable log file has been closed...
    private boolean closed = false;

    //pattern layout for above file...
    private PatternLayout logFilePatternLayout;
    //single thread exec to append to the log file in a thread safe manner...
    private ExecutorService execService = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Device Log Writer Thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        //Add "shutdown hook" to delete the log file (viewable log file) at shutdown....cleanup..
        Runtime.getRuntime().
                addShutdownHook(new Thread(new Runnable() {

                    // Only the registered appender's viewable file is closed and deleted at JVM
                    // exit. Other instances never have a viewable file.
                    public void run() {
                        if (deviceLogAppender != null) {
                            deviceLogAppender.closeLogFile();

                        }
                    }
                }));


    }

    /**
     * The viewable log file for the device.
     * 
     * @return the viewable log file, or null if no appender is active.
     */
    public static LogFile getDeviceLog() {
        return deviceLogAppender == null ? null : deviceLogAppender.logFile;
    }

    @Override
    public void close() {
        //close the writer
        super.close();
        //close the viewable logfile as well.
        closeLogFile();
    }

    /**
     * Closes the "viewable" log file.
     */
    private void closeLogFile() {
        // A second call, such as close() followed by the shutdown hook, does nothing.
        if (closed) {
            return;
        }
        closed = true;
        synchronized (this) {
            // This shares the lock that append() holds around its isShutdown check and execute, so
            // no task is submitted once shutdown has begun. shutdown() only stops new tasks. Ones
            // already queued still run and are not awaited here.
            execService.shutdown();
        }
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException ex) {//absorb...
            }
            //log file object provides access to the underlying file...so that it can be deleted..
            File logFilePointer = this.logFile.getLogFilePointer();
            // If the file cannot be deleted now, deletion is deferred to JVM exit.
            if (!logFilePointer.delete()) {
                logFilePointer.deleteOnExit();//delete on exit...
            }
        }
    }

    /**
     * Converts log4j's level to that used in device log....
     * 
     * @param level the log4j level
     * @return the device log level, or null if the level is not supported
     */
    private DeviceLogLevel convertLogLevel(Level level) {
        // Levels other than these six, such as ALL, OFF or custom levels, map to null. append()
        // then leaves the event out of the viewable file.
        switch (level.toInt()) {
            case Level.DEBUG_INT:
                return DeviceLogLevel.DEBUG;
            case Level.ERROR_INT:
                return DeviceLogLevel.ERROR;
            case Level.FATAL_INT:
                return DeviceLogLevel.FATAL;
            case Level.INFO_INT:
                return DeviceLogLevel.INFO;
            case Level.TRACE_INT:
                return DeviceLogLevel.TRACE;
            case Level.WARN_INT:
                return DeviceLogLevel.WARN;
        }
        return null;//we can't handle it!!
    }

    /**
     * Both layouts come from one pattern. The main file keeps the pattern as given. The viewable
     * copy drops one trailing %n, so "%d %m%n" becomes "%d %m", because the LogFile is created
     * with "\n" as its separator.
     */
    public void setPattern(String pattern) {
        //layout used for the main log file.
        layout = new PatternLayout(pattern);
        //pattern without the appender or carriage return part...


        if (pattern.endsWith("%n")) {
            pattern = pattern.substring(0, pattern.length() - 2);//strip off %n if it exists...
        }
        logFilePatternLayout = new PatternLayout(pattern);
    }

    @Override
    public void append(LoggingEvent le) {
        super.append(le);//writes the log line to the main log file...

        if (logFilePatternLayout == null) {
            return;
        }
        // logFile stays null on every appender after the first, and when creating the viewable
        // file failed.
        if (logFile == null) {//no viewable log file...
            return;
        }

        final DeviceLogLevel deviceLogLevel = convertLogLevel(le.getLevel());
        if (deviceLogLevel == null) {
            return;//level not digestible..
        }
        // The event is formatted on the caller's thread. Throwable lines are joined with "\n", so
        // the entry and its stack trace go to the writer thread as one record.
        final StringBuilder lineBuffer = new StringBuilder(logFilePatternLayout.format(le));
        String[] stackTraceElements = le.getThrowableStrRep();
        if (stackTraceElements != null) {
            int stackTraceElementsCount = stackTraceElements.length;
            for (int i = 0; i < stackTraceElementsCount; i++) {
                lineBuffer.append("\n").append(stackTraceElements[i]);
            }
        }
        // This lock pairs with closeLogFile(). Without it, execute() could be called on an
        // executor that is shutting down, and the executor would reject the task.
        synchronized (this) {
            if (!execService.isShutdown()) {//valid thread to schedule task to write log line
                execService.execute(new Runnable() {

                    public void run() {
                        try {
                            logFile.append(lineBuffer.toString(), deviceLogLevel);
                        } catch (IOException ex) {
                            errorHandler.error("Failed to write [" + lineBuffer + "] to viewable log file.", ex, ErrorCode.WRITE_FAILURE);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        // A second instance still writes the main file through super.append(), but gets no
        // viewable file.
        if (deviceLogAppender == null) {//only one instance !!
            deviceLogAppender = this;

            try {
                // The viewable file is built on the same path that the main FileAppender writes
                // to. Its temp directory sits next to that path.
                logFile = new LogFile(new File(getFile()), true, "\n", getTempDir(), DeviceLogLevel.values());
            } catch (IOException ex) {
                errorHandler.error("Cannot create device log view file", ex, ErrorCode.FILE_OPEN_FAILURE);
                return;

            }


        } else {
            errorHandler.error("Only one device log appender can exist");
        }

    }

    private File getTempDir() {
        // The mkdirs() result is not checked. A directory that already exists is fine.
        File file = new File(new File(super.getFile()).getParentFile(), "temp");
        file.mkdirs();//create it...
        return file;
    }
}
