/*
 * Finds a bindable local TCP port by opening, then closing, a server socket on each port upward
 * from a starting number.
 */
package com.sun.jme.emulator.cldc;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

public class SocketLocator {

    private static final Logger logger = Logger.getLogger(SocketLocator.class);

    public boolean isPortAvailable(int port) {
        try {
            // Any IOException while binding counts as the port being unavailable.
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int findFreePort(int fromPort) {
        int port = fromPort;
        // Starting at 8000 with 8000 and 8001 taken, this returns 8002.
        while (!isPortAvailable(port)) {
            port++;
        }
        logger.debug("Found free port " + port + " (searched from" + fromPort + ")");
        return port;
    }
}
