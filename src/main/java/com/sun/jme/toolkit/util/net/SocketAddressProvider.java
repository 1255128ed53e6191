package com.sun.jme.toolkit.util.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Holds the host and port of a socket; subclasses say where they come from.
 */
public abstract class SocketAddressProvider {
    protected InetAddress host;
    protected int port;

    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(host, port);
    }
}
