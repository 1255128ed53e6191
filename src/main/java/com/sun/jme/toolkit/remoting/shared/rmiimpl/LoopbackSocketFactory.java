/*
 * Pins both ends of RMI traffic to the loopback interface: server sockets bind only there, and
 * client sockets ignore the host a stub names. Objects exported with this factory are therefore
 * reachable only from this machine.
 */
package com.sun.jme.toolkit.remoting.shared.rmiimpl;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * RMI sockets on the loopback address only: servers listen there and clients connect there,
 * whatever host a stub names.
 */
public class LoopbackSocketFactory
    implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    @Override
    public boolean equals(Object other) {
        // The factory holds no state, so all instances are equal by class. RMI compares socket
        // factories, so objects exported with separate instances can share one endpoint.
        return other != null && other.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
