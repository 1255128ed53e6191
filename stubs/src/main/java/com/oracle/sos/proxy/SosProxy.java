package com.oracle.sos.proxy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in (stubs/) for the serial-port proxy to a device, which cannot be had. It opens the
 * serial port's device file (/dev/NAME) and holds it until disconnect; a port that does not exist
 * fails with IOException.
 */
public class SosProxy {
    private static final SosProxy INSTANCE = new SosProxy();
    private RandomAccessFile port;

    public static SosProxy getInstance() {
        return INSTANCE;
    }

    public synchronized void connect(String portName, int baudRate, int dataBits, int stopBits,
            int parity) throws IOException {
        disconnect();
        File device = new File("/dev", portName);
        if (!device.exists()) {
            throw new IOException("No serial port " + portName);
        }
        port = new RandomAccessFile(device, "rw");
    }

    public synchronized void disconnect() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // closed anyway
            }
            port = null;
        }
    }
}
