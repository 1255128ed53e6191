package com.oracle.jme.toolkit.logging.core.system;

import com.oracle.jme.toolkit.logging.core.LogFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Runs at separate thread and reads device log from system console and appends it to the log file
 */
class SystemOutputLogger implements Runnable {
    private LogFile logFile;
    private SystemLogLevel logLevel;
    private Socket systemOutputSocket;
    private BufferedReader systemOutputReader;
    private boolean connected = false;
    private Thread thread;

    /**
     * Creates SystemOutputLogger instance and starts separate thread for reading system console output.
     *
     * @param logFile    log file to which contents of the system console should be dumped
     * @param portNumber port to which system console is opened
     * @param logLevel   indicates type of system console: standard or error
     * @throws IOException if an error occurs while getting access to the system console
     */
    public SystemOutputLogger(LogFile logFile, int portNumber, SystemLogLevel logLevel) throws IOException {
        this.logFile = logFile;
        this.logLevel = logLevel;
        // Connects to the loopback address on the given port. If this throws, no thread is started
        // and the caller gets the IOException.
        this.systemOutputSocket = new Socket(InetAddress.getByName("127.0.0.1"), portNumber);
        try {
            systemOutputReader = new BufferedReader(new InputStreamReader(systemOutputSocket.getInputStream()));
            connected = true;
            thread = new Thread(this, "System output reader (" + logLevel.name() + ")");
            thread.start();
        } catch (IOException ioex) {
            // The socket is closed before rethrowing, so a failed setup leaves no open connection.
            systemOutputSocket.close();
            throw ioex;
        }
    }

    /**
     * Stops dumping standard system output and closes system console.
     */
    public void stop() {
        // close() runs from both stop() and the reader thread. The lock plus the connected flag
        // make the close happen only once.
        synchronized (this) {
            // Closing the socket ends the blocked readLine() in run(), which lets the join below
            // return.
            close();
        }

        if ((thread != null) && thread.isAlive()) {
            try {
                // Join has no timeout; it returns when run() exits. An interrupt is ignored.
                thread.join();
            } catch (InterruptedException iex) {
                // NOP
            }
            thread = null;
        }
        systemOutputReader = null;
        systemOutputSocket = null;
    }

    /**
     * Reads lines from the system console and appends them to the log file until the end of stream occurred or an I/O
     * error received.
     */
    public void run() {
        // Reading ends at end of stream or on any IOException. That includes the one caused by
        // stop() closing the socket.
        try {
            String line = systemOutputReader.readLine();
            while (line != null) {
                logFile.append(line, logLevel);
                line = systemOutputReader.readLine();
            }
        } catch (IOException ioex) {
            // NOP
        }
        synchronized (this) {
            close();
        }

    }

    /**
     * Closes the system console.
     */
    private void close() {
        if (connected) {
            try {
                try {
                    systemOutputSocket.close();
                } finally {
                    systemOutputReader.close();
                }
            } catch (IOException ioex) {
                // NOP
            }

            connected = false;
        }
    }
}
