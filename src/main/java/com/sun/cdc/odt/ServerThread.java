package com.sun.cdc.odt;

import com.sun.jme.remoting.NamedObjectRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class ServerThread implements Runnable {
    /** The registry of remotable objects. */
    private final NamedObjectRegistry namedObjectRegistry;
    /** The server socket that this server listens on. */
    private final ServerSocket serverSocket;
    /** The thread for this server. */
    private Thread thread;
    /** The {@code true} if this {@link ServerThread} is closed. */
    private boolean closed;
    /** The threads to handle client connections. */
    private final List clientThreads;
    
    /**
     * Constructs a {@link ServerThread}.
     *
     * @param serverSocket the server socket to accept client connections on
     * @param namedObjectRegistry the registry of remotable objects
     */
    public ServerThread(final ServerSocket serverSocket,
            final NamedObjectRegistry namedObjectRegistry) {
        this.serverSocket = serverSocket;
        this.namedObjectRegistry = namedObjectRegistry;
        clientThreads = new LinkedList();
    }
    
    /**
     * Starts this {@link ServerThread}.
     */
    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Stops this {@link ServerThread}.
     */
    public void stop() {
        closeSocket();
        
        // The client sockets will be closed too as a result of
        // the server thread termination
    }
    
    /**
     * Waits for this {@link ServerThread} to terminate.
     */
    public void join() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Ignore
        }
    }
    
    /**
     * {@inheritDoc}
     *
     * <P>
     * This method accepts client connections and handles requests from
     * clients and does not return unless this server is stopped.
     * Client connections that have been closed are cleaned up before
     * each new connection request is accepted.
     */
    public void run() {
        
        try {
            for(;;) {
                cleanupClientHandlingThreads();
                Socket clientSocket = serverSocket.accept();
                
                try {
                    final ClientHandlingThread clientThread =
                            new ClientHandlingThread(clientSocket, namedObjectRegistry);
                    clientThread.start();
                    clientThreads.add(clientThread);
                } catch (IOException e) {
                    try {
                        clientSocket.close();
                    } catch (IOException ignored) {
                        // Ignore
                    }
                }
            }
        } catch (IOException e) {
            stopClientHandlingThreads();
        }
        
        closeSocket();
    }
    
    /**
     * Cleans up all client connections that have already been closed.
     */
    private void cleanupClientHandlingThreads() {
        Iterator iterator = clientThreads.iterator();
        while (iterator.hasNext()) {
            ClientHandlingThread clientThread =
                    (ClientHandlingThread)iterator.next();
            if (clientThread.isStopped()) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Stops all existing client connections.
     */
    private void stopClientHandlingThreads() {
        Iterator iterator = clientThreads.iterator();
        while (iterator.hasNext()) {
            ClientHandlingThread clientThread =
                    (ClientHandlingThread)iterator.next();
            clientThread.stop();
        }
    }
    
    /**
     * Closes this server socket unless it has already been closed.
     */
    private synchronized void closeSocket() {
        if (!closed) {
            try {
                serverSocket.close();
            } catch (IOException e){
                // Ignore
            }
            closed = true;
        }
    }
}
