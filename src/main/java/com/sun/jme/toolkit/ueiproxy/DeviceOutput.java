/*
 * Copies text lines from a local TCP port to a PrintStream on a background thread. connect opens a
 * socket to the local host on the given port and starts the reader thread, and run echoes lines
 * until end of stream or an I/O error, then closes the connection. disconnect closes the same
 * resources and joins the thread. Both paths call closeOutput under this object's lock, and the
 * outputConnected flag turns the second close into a no-op.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

final class DeviceOutput implements Runnable {

    private final int port;
    private final PrintStream outputStream;

    private Socket deviceOutputSocket;
    private BufferedReader deviceOutputReader;
    private boolean outputConnected;

    private Thread thread;

    public DeviceOutput(final int port, final PrintStream outputStream) {
        this.port = port;
        this.outputStream = outputStream;
    }

    public void connect() throws IOException {
        deviceOutputSocket = new Socket(InetAddress.getLocalHost(), port);
        try {
            deviceOutputReader = new BufferedReader(new InputStreamReader(
                    deviceOutputSocket.getInputStream()));
            outputConnected = true;
            thread = new Thread(this);
            thread.start();
        } catch (final IOException exception) {
            // If the reader cannot be created the socket is closed before rethrowing, so a failed
            // connect leaves no open socket and no thread.
            deviceOutputSocket.close();

            throw exception;
        }
    }

    public void disconnect() {
        // Closing the socket makes a readLine blocked in run fail, which ends the thread and lets
        // the join below return.
        synchronized (this) {
            closeOutput();
        }

        if (thread != null) {
            try {
                thread.join();
            } catch (final InterruptedException exception) {
                // nothing we can do
            }
            thread = null;
        }
        deviceOutputReader = null;
        deviceOutputSocket = null;
    }

    public void run() {
        try {
            String line = deviceOutputReader.readLine();
            while (line != null) {
                outputStream.println(line);
                line = deviceOutputReader.readLine();
            }
        } catch (final IOException exception) {
        }

        synchronized (this) {
            closeOutput();
        }
    }

    private void closeOutput() {
        if (outputConnected) {
            try {
                deviceOutputSocket.close();
            } catch (final IOException exception) {
                // nothing we can do
            }

            try {
                deviceOutputReader.close();
            } catch (final IOException exception) {
                // nothing we can do
            }

            outputConnected = false;
        }
    }
}
