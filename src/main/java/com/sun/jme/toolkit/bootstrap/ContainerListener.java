package com.sun.jme.toolkit.bootstrap;

/**
 * Listener receives life cycle events from the container.
 */
public interface ContainerListener {
    /**
     * Each event is delivered without arguments.
     */
    void initialized();
    void started();
    void stopped();
}
