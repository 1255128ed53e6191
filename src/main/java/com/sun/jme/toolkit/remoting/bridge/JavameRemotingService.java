/*
 * Opens one client socket to a server, wraps its streams in a RemotingHandler and runs that
 * handler's dispatching loop on its own thread. Object registration goes to a registry, and remote
 * lookups and the version check go to the handler. Both are created in start, so these calls need
 * start first. The address comes from the socket connector if one is set, otherwise from the
 * networking's server address and port. Both stop and the loop thread end through closeSocket,
 * which closes the socket at most once and tells the listener only from the call that closed it.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Control socket for JavaME applications. Opens a socket to the server and
 * dispatches remoting calls over it until the socket is closed.
 */
public final class JavameRemotingService {
    private static final Logger LOGGER = Logger.getLogger(JavameRemotingService.class);
    private final JavameRemotingServiceListener listener;
    private DefaultNamedObjectRegistry namedObjectRegistry;
    private RemotingHandler remotingHandler;
    private Socket commSocket;
    private Thread thread;
    /**
     * Guarded by this object's lock; once true, later closeSocket calls do nothing.
     */
    private boolean closed;
    private JavameNetworking javameNetworking;
    private SocketConfiguration socketConfiguration;
    private JavameSocketConnector javameSocketConnector;

    public JavameRemotingService() {
        this(null);
    }

    public JavameRemotingService(JavameRemotingServiceListener listener) {
        this.listener = listener;
    }

    public void setJavameNetworking(JavameNetworking javameNetworking) {
        this.javameNetworking = javameNetworking;
    }

    /**
     * Where to connect, instead of the address the networking learned.
     */
    public void setJavameSocketConnector(JavameSocketConnector javameSocketConnector) {
        this.javameSocketConnector = javameSocketConnector;
    }

    public void setSocketConfiguration(SocketConfiguration socketConfiguration) {
        this.socketConfiguration = socketConfiguration;
    }

    public void registerRemotableObject(String reference, Object remotable, Class remoteInterface) {
        // The registry only exists after start, so calling this earlier dereferences a null field
        // and throws NullPointerException.
        namedObjectRegistry.registerRemotableObject(reference, remotable, remoteInterface);
    }

    public void registerObjectStubClass(String name, Class stubClass) {
        namedObjectRegistry.registerObjectStubClass(name, stubClass);
    }

    public <T> T getRemoteObjectReference(String name, Class<T> typeClass) throws CommException {
        // Class.cast returns null unchanged and throws ClassCastException if the returned object
        // is not a typeClass.
        return typeClass.cast(remotingHandler.getRemoteObjectReference(name));
    }

    public <T> T getRemoteObject(String name, Class<T> typeClass) throws CommException {
        return typeClass.cast(remotingHandler.getRemoteObject(name));
    }

    public void versionCheck() throws CommException {
        remotingHandler.versionCheck();
    }

    public InetAddress getHostAddress() {
        // Reads the socket made by start, so it needs start first; it gives the local end of the
        // connection.
        return commSocket.getLocalAddress();
    }

    public void start() throws IOException {
        try {
            // A new registry is made on each start, so objects registered on an earlier start are
            // not kept.
            this.namedObjectRegistry = new DefaultNamedObjectRegistry();
            // open control socket
            commSocket = new Socket();

            // configure socket
            if (null != socketConfiguration)
                socketConfiguration.applyTo(commSocket);

            // The connector takes precedence; without one, javameNetworking must have been set or
            // this throws NullPointerException.
            InetSocketAddress address = javameSocketConnector != null ? javameSocketConnector.getSocketAddress()
                    : new InetSocketAddress(javameNetworking.getServerAddress(), javameNetworking.getServerPortNumber());
            // No timeout is passed, so this blocks until the connection succeeds or fails.
            commSocket.connect(address);
            LOGGER.debug("Succesfully opened socket at " + address);
            remotingHandler = RemotingHandler.createInstance(namedObjectRegistry, new BufferedInputStream(commSocket
                            .getInputStream()),
                    new BufferedOutputStream(commSocket.getOutputStream()));

            // create thread for communication
            thread = new Thread("Remoting service") {
                @Override
                public void run() {
                    threadRun();
                }
            };
            thread.start();
        } catch (IOException ioe) {
            // Logged only at trace level; the exception is rethrown so the caller decides how to
            // report it.
            LOGGER.trace("Can't start JavameRemotingService", ioe);
            throw ioe;
        }
    }

    public void stop() {
        // The loop is told to stop first. Closing the socket then makes a read blocked in the loop
        // return, and join waits for threadRun to end (unless stop runs on that thread, from a
        // serviceStopped listener).
        remotingHandler.stopDispatchingLoop();
        closeSocket();
        try {
            // Joining the current thread would wait for itself and never return.
            if (thread != Thread.currentThread()) {
                thread.join();
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void threadRun() {
        remotingHandler.executeDispatchingLoop();
        // Runs whenever the loop returns, so the socket is closed and the listener told even if
        // stop was never called.
        closeSocket();
    }

    private void closeSocket() {
        boolean closedHere = false;
        // The lock makes checking and setting closed one step, so the stop thread and the loop
        // thread cannot both close the socket.
        synchronized (this) {
            if (!closed) {
                try {
                    commSocket.close();
                } catch (IOException ioe) {
                }
                closed = true;
                closedHere = true;
            }
        }
        // Only the call that did the close notifies, and it does so outside the lock.
        if (closedHere && (listener != null)) {
            listener.serviceStopped(this);
        }
    }
}
