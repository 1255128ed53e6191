/*
 * Runs the accept loop of a small HTTP server on its own thread and hands each connection to a
 * pool of Handler threads. run opens a server socket from the ServerConfiguration and retries
 * after failures. It accepts with a 5-second timeout, so stopServing takes effect. getIddleHandler
 * reuses a handler that has returned itself through addIdleHandler, or else starts a new one. The
 * listener list is shared by reference with every handler, and every handler created stays in
 * handlers until stopAllHandlers stops it when the loop ends.
 */
package com.sun.kvem.tools.http;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HttpServer extends Thread {
    private final static Logger LOGGER = Logger.getLogger(HttpServer.class);

    /**
     * Used as the accept timeout and also as the pause before retrying after an unexpected error.
     */
    public static final int SOCKET_WAIT_TIMEOUT = 5000;

    protected ServerConfiguration configuration;

    private volatile boolean keepWorking = true;

    private List<RequestListener> listeners = new ArrayList<RequestListener>();

    /**
     * Handlers waiting for a socket; each one adds itself back after finishing a client.
     */
    private Vector idleHandlers = new Vector();

    /**
     * Holds every handler created, idle or busy, so all of them can be stopped when serving ends.
     */
    private Vector handlers = new Vector();

    /**
     * Creates a server with the given configuration.
     */
    public HttpServer(ServerConfiguration configuration) {
        super("WTK HTTP Server");
        this.configuration = configuration;
    }

    public void addIdleHandler(Handler handler) {
        synchronized (idleHandlers) {
            idleHandlers.addElement(handler);
        }
    }

    public void run() {
        while(keepWorking) {
            ServerSocket serverSocket = null;
            try {
                serverSocket = createServerSocket();

                if (serverSocket == null) {
                    handleServerNotStarted();
                    return;
                }
                setupHostName();

                handleServerStarted();

                // Wakes any thread waiting on this server's monitor once the socket is open and
                // the port is known.
                synchronized(this) {
                    notify();
                }

                serverSocket.setSoTimeout(SOCKET_WAIT_TIMEOUT);

                while (keepWorking) {
                    try {
                        handleClient(serverSocket.accept());
                    } catch (SocketTimeoutException e) {
                        // the timeout lets keepWorking be checked again
                    }
                }
            } catch(BindException e) {
                LOGGER.error(e, e);
                // The port is in use, so the next pass of the outer loop tries the next port:
                // 8080, then 8081.
                configuration.setPort(configuration.getPort() + 1);
            } catch (Exception e) {
                LOGGER.error(e, e);
                try {
                    // Pausing keeps a lasting error from turning the outer loop into a busy retry.
                    Thread.sleep(SOCKET_WAIT_TIMEOUT);
                } catch (InterruptedException ie) {
                    // the outer loop re-checks keepWorking
                }
            } finally {
                // Closing the socket here frees the port before the outer loop retries.
                if (serverSocket != null && !serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        stopAllHandlers();
    }

    public void addRequestListener(RequestListener listener) {
        listeners.add(listener);
    }

    public void removeRequestListener(RequestListener listener) {
        listeners.remove(listener);
    }

    private void stopAllHandlers() {
        synchronized (handlers) {
            while (handlers.size() > 0) {
                Handler h = (Handler) handlers.remove(0);
                h.stopHandling();
            }
        }
    }

    public void stopServing() {
        keepWorking = false;
    }

    protected void handleServerStarted() {
        LOGGER.info("HTTP server started!");
    }

    protected void handleServerNotStarted() {
        LOGGER.warn("OTA server not started!");
    }

    protected void handleClient(Socket socket) {
        // The chosen handler wakes on setSocket and serves the connection on its own thread, so
        // accept resumes right away.
        getIddleHandler().setSocket(socket);
    }

    private Handler getIddleHandler() {
        synchronized (idleHandlers) {
            if (idleHandlers.isEmpty()) {
                return createNewHandler();
            } // end of if ()
            return (Handler) idleHandlers.remove(0);
        }
    }

    protected Handler createNewHandler() {
        // The name counts the handlers created so far, so the third is "HTTP server handler 3".
        // Listeners are set before start, so the thread has them from its first request.
        Handler result = new Handler(this, "HTTP server handler " + (handlers.size() + 1) );
        result.setRequestListeners(listeners);
        synchronized (handlers) {
            handlers.add(result);
            result.start();
        }

        return result;
    }

    protected void setupHostName() throws UnknownHostException {
        if (configuration.getHostName().equals("localhost") == false) {
            // host names other than localhost are replaced by the canonical local host name
            configuration.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
        }
    }

    protected synchronized ServerSocket createServerSocket() throws IOException {
        ServerSocket result;
        if (configuration.willUseDynamicPort()) {
            // Port 0 lets the system pick a free port, which is written back so that getPort
            // reports it.
            result = new ServerSocket(0);
            configuration.setPort(result.getLocalPort());
        } else {
            result = new ServerSocket(configuration.getPort());
        }
        return result;
    }

    /**
     * Gets port used by this server.
     *
     * @return the port the server listens at.
     */
    public synchronized int getPort() {
        return configuration.getPort();
    }

    /**
     * Gets host name of this server.
     *
     * @return the host name of this server.
     */
    public synchronized String getHostName() {
        return configuration.getHostName();
    }

    /**
     * Returns server's root file directory. Absolute paths will be built according to this root directory.
     *
     * @return root directory.
     */
    public synchronized File getRootDirectory() {
        return configuration.getRootDir();
    }
}
