/*
 * Wraps an RMI registry created in this JVM. The port and optional socket factory must be set
 * before start creates the registry. stop force-unexports it and clears the reference, so start
 * can run again.
 */
package com.sun.jme.toolkit.remoting.registry.rmiimpl;

import com.sun.jme.toolkit.remoting.registry.api.RegistryService;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.LoopbackSocketFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Abstraction between the toolkit and an actual RMI bootstrap
 * registry.
 */
public class RmiRegistryService implements RegistryService {
    //
    //  Attributes
    //
    private int port;
    /**
     * When set, one factory serves as both client and server socket factory.
     */
    private LoopbackSocketFactory socketFactory;

    //
    //  State
    //
    private Registry registry;

    //
    //  Getters/setters
    //
    public int getPort() { return port; }
    public void setPort(int val) { port = val; }
    public void setSocketFactory(LoopbackSocketFactory val) { socketFactory = val; }

    //
    //  Lifecycle methods
    //

    public void start() throws Exception {
        // Uses the factory overload only when a factory was set; otherwise default sockets are
        // used.
        registry = (socketFactory != null)
            ? LocateRegistry.createRegistry(port, socketFactory, socketFactory)
            : LocateRegistry.createRegistry(port);
    }

    public void stop() throws Exception {
        if (registry != null) {
            // Passing true unexports even while calls are in progress.
            UnicastRemoteObject.unexportObject(registry, true);
            registry = null;
        }
    }

    //
    //  Registry methods
    //

    public void unbind(String path) {
        // Remote and not-bound errors are swallowed, so unbinding an unknown name does nothing.
        try {
            registry.unbind(path);
        } catch (RemoteException re) {}
        catch (NotBoundException nbe) {}
    }

    /** The id of the process that holds the registry. */
    public int getUniqueRegistryID() {
        // The long pid is cast to int.
        return (int) ProcessHandle.current().pid();
    }
}
