package com.sun.cdc.odt;

import com.sun.jme.remoting.NamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;

import java.io.IOException;
import java.net.Socket;

final class ClientHandlingThread implements Runnable {
    /** The client socket connected to the client. */
    private final Socket clientSocket;
    /** The remoting handler for a specific client. */
    private final RemotingHandler remotingHandler;
    /** The thread created for this client. */
    private Thread thread;
    /** The {@code true} if this {@link ClientHandlingThread} is closed. */
    private boolean closed;
    
    /**
     * Constructs a {@link ClientHandlingThread}.
     *
     * @param clientSocket the client socket
     * @param namedObjectRegistry a table of well-known name to the object that
     * will handle requests for that name
     * @throws IOException if the socket streams cannot be obtained
     */
    public ClientHandlingThread(final Socket clientSocket,
            final NamedObjectRegistry namedObjectRegistry)
            throws IOException {
        this.clientSocket = clientSocket;
        remotingHandler =
                RemotingHandler.createInstance(namedObjectRegistry,
                clientSocket.getInputStream(),
                clientSocket.getOutputStream());
    }
    
    /**
     * Starts this {@link ClientHandlingThread}.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Stops this {@link ClientHandlingThread}.
     */
    public void stop() {
        synchronized(this) {
            if (!closed) {
                remotingHandler.stopDispatchingLoop();
            }
            
            closeSocket();
        }
        
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Ignore
        }
    }
    
    /**
     * Determines if this {@link ClientHandlingThread} is closed or not.
     *
     * @return {@code true} if this {@link ClientHandlingThread} is closed;
     * {@code false}, otherwise
     */
    public synchronized boolean isStopped() {
        return closed;
    }
    
    /**
     * {@inheritDoc}
     *
     * <P>
     * This method starts the message dispatching loop for this client
     * connection and continues processing remote calls until
     * an exception is thrown or this connection is explicitly closed. This
     * {@link ClientHandlingThread} is also closed when this method returns
     * for whatever reason.
     */
    public void run() {
        remotingHandler.executeDispatchingLoop();
        
        closeSocket();
    }
    
    /**
     * Closes this client connection unless it has already been closed.
     */
    private synchronized void closeSocket() {
        if (!closed) {
            try {
                clientSocket.close();
            } catch (IOException e){
                // Ignore
            }
            closed = true;
        }
    }
}
