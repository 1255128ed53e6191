/*
 * Relays TCP clients of a local server socket to one remote port. start runs a daemon acceptor
 * thread, which opens a new remote socket for each client. relay then starts a daemon thread for
 * each direction, and each thread copies bytes through its own optional Filter. The reply
 * direction is always relayed; the request direction only when output is false. stop closes the
 * local socket, which ends the accept loop, while relays of open connections run until one side
 * ends.
 */
package com.sun.jme.toolkit.socket.portforwarder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the clients of a local server socket and relays each to the remote port, in both
 * directions; an output port (stdout) relays only what the remote side writes.
 */
public class PortForwarderImpl implements PortForwarder {
    private final ServerSocket localSocket;
    private final InetAddress remoteAddress;
    private final int remotePort;
    /**
     * When true the client only reads, as for stdout, and nothing it sends is forwarded.
     */
    private final boolean output;
    private final FilterFactory requestFilters;
    private final FilterFactory replyFilters;

    public PortForwarderImpl(ServerSocket localSocket, InetAddress remoteAddress, int remotePort, boolean output) {
        this(localSocket, remoteAddress, remotePort, null, null, output);
    }

    /**
     * @param requestFilters filters of what the clients send, or null
     * @param replyFilters filters of what the remote port sends back, or null
     */
    public PortForwarderImpl(ServerSocket localSocket, InetAddress remoteAddress, int remotePort,
            FilterFactory requestFilters, FilterFactory replyFilters, boolean output) {
        this.localSocket = localSocket;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.output = output;
        this.requestFilters = requestFilters;
        this.replyFilters = replyFilters;
    }

    public void start() throws IOException {
        Thread acceptor = new Thread("Port forwarder " + getLocalPort()) {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = localSocket.accept();
                        try {
                            // If the remote port can't be reached or a stream can't be had, this
                            // client is closed and the loop accepts the next one.
                            Socket remote = new Socket(remoteAddress, remotePort);
                            // Each relay thread closes both sockets when its direction ends, so
                            // whichever direction ends first closes the whole connection.
                            relay(remote.getInputStream(), client.getOutputStream(), client, remote, replyFilters);
                            if (!output) {
                                relay(client.getInputStream(), remote.getOutputStream(), client, remote, requestFilters);
                            }
                        } catch (IOException e) {
                            client.close();
                        }
                    }
                } catch (IOException e) {
                    // the local socket was closed: the forwarder stopped
                }
            }
        };
        // Daemon threads don't keep the process alive after the rest of it has finished.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            localSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int getLocalPort() {
        return localSocket.getLocalPort();
    }

    private static void relay(final InputStream in, final OutputStream out, final Socket a, final Socket b,
            FilterFactory filters) {
        // Each direction of each connection gets a new filter, because a filter such as the JDWP
        // one keeps parser state from byte to byte.
        final Filter filter = filters == null ? null : filters.createFilter();
        Thread thread = new Thread("Port forwarder relay") {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    boolean open = true;
                    // The loop ends on end of stream (read returns -1) or once the filter has
                    // closed the direction.
                    for (int n; open && (n = in.read(buffer)) >= 0;) {
                        int pass = n;
                        // When the filter returns false, pass ends at that byte, so the byte is
                        // still forwarded and the rest of the buffer is dropped. For example, with
                        // n=10 and false at i=3, pass=4 and bytes 0..3 are written before the loop
                        // stops.
                        for (int i = 0; filter != null && i < n && open; i++) {
                            open = filter.update(buffer[i] & 0xff);
                            pass = i + 1;
                        }
                        out.write(buffer, 0, pass);
                        out.flush();
                    }
                } catch (IOException e) {
                    // one side ended
                }
                // Closing both sockets also makes the blocked read of the other direction fail,
                // which ends that thread too.
                try {
                    a.close();
                    b.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
