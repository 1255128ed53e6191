package com.sun.jme.toolkit.remoting.server.api;

/**
 * The objects a process exports to other processes, each under a name.
 */
public interface ObjectServer {
    /**
     * The name under which clients reach this server.
     */
    void setName(String name);

    String getName();

    void registerObject(Object object, String name);

    void unregisterObject(String name);

    /**
     * @return the exported object itself, or null when no object has that name
     */
    Object findLocalObject(String name);
}
