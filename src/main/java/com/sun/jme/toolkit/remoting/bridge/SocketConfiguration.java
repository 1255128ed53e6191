package com.sun.jme.toolkit.remoting.bridge;

import java.io.IOException;
import java.net.Socket;

/**
 * Options of the socket to a device, applied before it connects.
 */
public class SocketConfiguration {
    private boolean tcpNoDelay;
    private boolean keepAlive;
    private int soTimeout;

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Milliseconds a read waits; 0 waits for ever.
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void applyTo(Socket socket) throws IOException {
        socket.setTcpNoDelay(tcpNoDelay);
        socket.setKeepAlive(keepAlive);
        socket.setSoTimeout(soTimeout);
    }
}
