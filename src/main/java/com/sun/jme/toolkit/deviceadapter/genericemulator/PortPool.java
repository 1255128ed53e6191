package com.sun.jme.toolkit.deviceadapter.genericemulator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the port numbers of a range that are neither reserved nor in use on this machine.
 */
public class PortPool {
    private final int min;
    private final int max;
    private final Set<Integer> reserved = new HashSet<Integer>();

    public PortPool(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** @return a free port of the range, or -1 when none is left */
    public synchronized int reservePortNumber() {
        for (int port = min; port <= max; port++) {
            if (!reserved.contains(port) && isFree(port)) {
                reserved.add(port);
                return port;
            }
        }
        return -1;
    }

    /** Gives a port back; a port not reserved (or -1) is ignored. */
    public synchronized void freePortNumber(int port) {
        reserved.remove(port);
    }

    private static boolean isFree(int port) {
        try {
            new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
