package com.sun.jme.toolkit.socket.portforwarder;

import java.io.IOException;

/**
 * Relays the clients of a local port to a port of another machine.
 */
public interface PortForwarder {
    void start() throws IOException;

    void stop();

    int getLocalPort();
}
