package com.sun.jme.toolkit.socket.jdwpforwarder;

import com.sun.jme.toolkit.socket.portforwarder.PortForwarder;
import com.sun.jme.toolkit.socket.portforwarder.PortForwarderImpl;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This implementation of a TCP port forwarder is specific for JDWP (Java
 * Debug Wire Protocol).
 */
public final class JdwpPortForwarder implements PortForwarder {

    private final PortForwarder innerForwarder;

    public JdwpPortForwarder(final int localPort, final InetAddress remoteHost, final int remotePort) {

        // All forwarding is delegated to PortForwarderImpl. The JDWP filter factory makes it
        // JDWP-specific.
        innerForwarder = new PortForwarderImpl(localPort, remoteHost, remotePort, JdwpFilterFactory.getInstance(), null);

    }// end constructor <init>

    public void start() throws IOException {

        innerForwarder.start();

    }

    public void stop() {

        innerForwarder.stop();

    }

    /**
     * The value comes from the inner forwarder, so it is whatever that reports before or after
     * start.
     */
    public int getLocalPort() {

        return innerForwarder.getLocalPort();

    }

}// end class JdwpPortForwarder
