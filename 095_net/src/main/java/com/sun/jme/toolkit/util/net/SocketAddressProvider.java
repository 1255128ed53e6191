package com.sun.jme.toolkit.util.net;

import java.net.InetAddress;

/**
 * Holds the host and port of a socket; subclasses say where they come from.
 */
public abstract class SocketAddressProvider {
    protected InetAddress host;
    protected int port;
}
