package com.sun.jme.toolkit.tools.server;

import com.sun.kvem.tools.http.RequestListener;

/**
 * Management interface of the HTTP server that serves the applications folder.
 */
public interface HttpServerRunnerMBean {
    void setPort(int port);

    void start();

    void stop();

    void addRequestListener(RequestListener listener);

    void removeRequestListener(RequestListener listener);
}
