/*
 * Starts and stops an HttpServer that serves ToolkitDirs.APPS on the configured port under the
 * local host name, and is exposed through the HttpServerRunnerMBean interface. setPort must be
 * called before start, because start reads the port. stop, addRequestListener and
 * removeRequestListener do nothing until start has built a server.
 */
package com.sun.jme.toolkit.tools.server;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.tools.http.HttpServer;
import com.sun.kvem.tools.http.RequestListener;
import com.sun.kvem.tools.http.ServerConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HttpServerRunner implements HttpServerRunnerMBean
{

    private int port;
    private HttpServer server;

    public HttpServerRunner() {
        super();
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The server field stays set after stop, so a later start does not build a new server. If the
     * local host name cannot be resolved, the field stays null and the error is printed.
     */
    public void start() {
        if (server == null) {
            try {
                ServerConfiguration conf = new ServerConfiguration(port, new File(ToolkitDirs.APPS), 
                        InetAddress.getLocalHost().getHostName());
                server = new HttpServer(conf);
                server.start();
            } catch (UnknownHostException exc) {
                System.out.println("An exception occured when starting Payment Server:");
                exc.printStackTrace();
            }
        }
    }
    
    public void stop() {
        if (server != null) {
            server.stopServing();
        }
    }

    public void addRequestListener(RequestListener listener) {
        if (server != null) {
            server.addRequestListener(listener);
        }
    }

    public void removeRequestListener(RequestListener listener) {
        if (server != null) {
            server.removeRequestListener(listener);
        }
    }
}
