package com.sun.jme.toolkit.remoting.registry.api;

/**
 * Declares a single operation, keyed only by a String name.
 */
public interface RegistryService {
    public void unbind(String name);

    /** @return a number that tells this registry from the others running on the machine */
    public int getUniqueRegistryID();
}
