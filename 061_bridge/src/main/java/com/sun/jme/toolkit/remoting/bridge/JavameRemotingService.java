package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Handles remote object communication over a single socket connection to the JavaME side.
 * <br/>
 * It provides registration of remotable objects and object stub classes, lookup of remote objects
 * and a version check between both ends of the connection. The message dispatching loop runs
 * in a separate thread once the service is started.
 */
public final class JavameRemotingService {
    private static final Logger LOGGER = Logger.getLogger(JavameRemotingService.class);

    private final JavameRemotingServiceListener listener;
    private DefaultNamedObjectRegistry namedObjectRegistry;

    private RemotingHandler remotingHandler;
    private Socket commSocket;
    private Thread thread;
    private boolean closed;

    private JavameNetworking javameNetworking;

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
     * Registers arbitrary remotable object under the given name.
     * @param name name under which it will be available to the remote client.
     * @param obj object we will be remoting
     * @param iface the remotely accessible interface
     */
    public void registerRemotableObject(String name, Object obj, Class iface) {
        // Valid only after start(), because start() creates the registry.
        namedObjectRegistry.registerRemotableObject(name, obj, iface);
    }

    /**
     * Registers specific ObjectStub subtype that will be used for the local
     * representation of remote interface for an object bound to the same entry
     * on the remote side.
     * @param name name of the object.
     * @param ifaceStubClazz stub of the interface for the remote companion object.
     */
    public void registerObjectStubClass(String name, Class ifaceStubClazz) {
        namedObjectRegistry.registerObjectStubClass(name, ifaceStubClazz);
    }

    /**
     * Fetches the interface reference for an object bound under the given name
     * on the other side of the connection.
     *
     * @param name object's name under which it's bound
     * @param iface interface that we want to access - remotely, of course
     * @return local representative of the stored object
     * @throws CommException if there's a communication or other internal error.
     */
    public <T> T getRemoteObject(String name, Class<T> iface) throws CommException {
        // Throws ClassCastException if the object returned for the name is not an instance of
        // iface.
        return iface.cast(remotingHandler.getRemoteObject(name));
    }

    /**
     * Returns no value - if successful. It is just to ensure a handshake between the two
     * sides to have the same versions of the API.
     *
     * @throws CommException if the versions are not compatible.
     */
    public void versionCheck() throws CommException {
        remotingHandler.versionCheck();
    }

    public InetAddress getHostAddress() {
        return commSocket.getLocalAddress();
    }

    /**
     * Opens the socket to the JavaME side and starts the message processing loop.
     * This is non-blocking call, the loop for the message processing is running in
     *  a separate thread.
     * @throws IOException if the socket can't be opened
     */
    public void start() throws IOException {
        try {
            // A new empty registry is created on every start. Objects and stub classes must
            // therefore be registered after this call.
            namedObjectRegistry = new DefaultNamedObjectRegistry();
            commSocket = null;

            //Open socket to Javame
            commSocket = new Socket(javameNetworking.getServerAddress(), javameNetworking.getServerPortNumber());
            LOGGER.debug("Succesfully opened socket at " + javameNetworking.getServerAddress() + ":" + javameNetworking.getServerPortNumber());

            remotingHandler = RemotingHandler.createInstance(namedObjectRegistry, commSocket.getInputStream(), commSocket.getOutputStream());
            thread = new Thread() {

                @Override
                public void run() {
                    threadRun();
                }
                
            };
            // This call returns at once. Messages are dispatched on this thread until the loop
            // ends.
            thread.start();
        } catch (IOException e) {
            LOGGER.trace("Can't start JavameRemotingService", e);
            if (commSocket != null) {
                try {
                    commSocket.close();
                } catch (IOException closeException) {
                    //ignore
                }
            }
            throw e;
        }
    }

    public void stop() {

        // Stop the loop first and then close the socket, so that a dispatching thread blocked on a
        // read can return. Only after that does join() wait for the thread to end.
        remotingHandler.stopDispatchingLoop();
        closeSocket();
        try {
            // If the caller is interrupted, stop() returns without waiting for the thread to
            // finish.
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    private void threadRun() {
        remotingHandler.executeDispatchingLoop();
        // The loop can also end without stop() being called. The socket is then closed from this
        // thread.
        closeSocket();
    }

    private void closeSocket() {
        // closeSocket() runs from both stop() and the dispatching thread. The closed flag, checked
        // under the lock, ensures the socket is closed and the listener is notified at most once.
        boolean closedHere = false;
        synchronized(this) {
            if (!closed) {
                try {
                    commSocket.close();
                } catch (IOException e) {
                    //ignore
                }
                closed = true;
                closedHere = true;
            }
        }

        // The listener is called outside the lock, so it can call back into this service.
        if (closedHere && listener != null) {
            listener.serviceStopped(this);
        }
    }

}
