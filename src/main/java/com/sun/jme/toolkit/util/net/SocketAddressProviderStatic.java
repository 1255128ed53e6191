package com.sun.jme.toolkit.util.net;

import java.net.InetAddress;

/**
 * A socket address given by its host and port.
 */
public class SocketAddressProviderStatic extends SocketAddressProvider {
    public void setHost(InetAddress host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
