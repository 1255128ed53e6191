/*
 * Prepares the address and port that JavameRemotingService later connects to. The create method
 * opens a listening socket on a free port and records the local host address. The start method
 * then blocks until the JavaME side connects once to that socket and sends its remoting port.
 * Calls must run in that order: create, then start, then the remoting service.
 */
package com.sun.jme.toolkit.remoting.bridge;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class JavameNetworking {
    private static final Logger LOGGER = Logger.getLogger(JavameNetworking.class);

    private InetAddress  serverAddress;
    private int serverPortNumber;
    /**
     * Listens only until start finishes, since start always closes it afterwards.
     */
    private ServerSocket notificationServerSocket;
    /**
     * Accept timeout in milliseconds; zero means accept waits without limit.
     */
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public InetAddress getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(InetAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPortNumber() {
        return serverPortNumber;
    }

    public void setServerportNumber(int serverPortNumber) {
        this.serverPortNumber = serverPortNumber;
    }

    public ServerSocket getNotificationServerSocket() {
        return notificationServerSocket;
    }

    /**
     * On failure the error is only logged, leaving the socket null, so the following start throws
     * an IOException instead.
     */
    public void create() {
        try {
            LOGGER.debug("Opening socket with timeout " + timeout);
            // Port 0 lets the system pick any free port; getNotificationServerSocket exposes the
            // socket, whose local port reveals the choice.
            notificationServerSocket = new ServerSocket(0);
            notificationServerSocket.setSoTimeout(timeout);
            
            serverAddress = InetAddress.getLocalHost();
        } catch (IOException e) {
            LOGGER.error("Can't create JavameNetworking object", e);
        }
    }

    /**
     * Can succeed only once per create, because the server socket is closed in the finally block
     * whether the port arrives or not.
     */
    public void start() throws IOException  {
        if (notificationServerSocket == null) {
            throw new IOException("Notification server socket was not created");
        }
        try {
            LOGGER.debug("Waiting for serverPortNumber");
            serverPortNumber = receiveRemotingPortNumber();
            LOGGER.debug("serverPortNumber="+serverPortNumber);
            LOGGER.debug("serverAddress="+serverAddress);
        } catch (SocketTimeoutException e) {
            LOGGER.warn("JavaME side did not connect!");
            throw e;
        } finally {
            try {
                notificationServerSocket.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }


    /**
     * Accepts one connection on the notification server socket and reads
     * the remoting port number sent by the JavaME side.
     * @return port number received
     */
    private int receiveRemotingPortNumber() throws IOException {
        final Socket commChannel = notificationServerSocket.accept();
        try {
            final DataInputStream ois = new DataInputStream(commChannel.getInputStream());
            try {
                // Reads four bytes as a big-endian int; a sender that closes earlier causes an
                // EOFException.
                return ois.readInt();
            } finally {
                ois.close();
            }
        } finally {
            commChannel.close();
        }
    }
}
