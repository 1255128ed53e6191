package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.toolkit.util.net.SocketAddressProvider;

import java.net.InetSocketAddress;

/**
 * Where the remoting service connects to the device: the address its provider gives.
 */
public class JavameSocketConnector {
    private SocketAddressProvider javameSocketAddressProvider;

    public void setJavameSocketAddressProvider(SocketAddressProvider javameSocketAddressProvider) {
        this.javameSocketAddressProvider = javameSocketAddressProvider;
    }

    public InetSocketAddress getSocketAddress() {
        return javameSocketAddressProvider.getSocketAddress();
    }
}
