package com.sun.kvem.tools.http;

import java.io.File;

/**
 * Port, host name and root folder of an HTTP server. Port 0 asks for a free port, which the
 * server writes back once it has one.
 */
public class ServerConfiguration {
    private int port;
    private String hostName;
    private final File rootDir;
    private final boolean dynamicPort;

    public ServerConfiguration(int port, File rootDir, String hostName) {
        this.port = port;
        this.rootDir = rootDir;
        this.hostName = hostName;
        this.dynamicPort = port == 0;
    }

    public ServerConfiguration(ServerConfiguration other) {
        this.port = other.port;
        this.rootDir = other.rootDir;
        this.hostName = other.hostName;
        this.dynamicPort = other.dynamicPort;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public File getRootDir() {
        return rootDir;
    }

    public boolean willUseDynamicPort() {
        return dynamicPort;
    }
}
