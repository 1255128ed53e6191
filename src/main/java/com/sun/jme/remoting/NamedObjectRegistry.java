package com.sun.jme.remoting;

/**
 * The objects a side offers under names, and the stub classes it uses for the peer's names. One
 * registry may serve several connections.
 */
public interface NamedObjectRegistry {
    /**
     * Offers the object under the name; the peer reaches it through the interface.
     */
    void registerRemotableObject(String name, Object object, Class remoteInterface);

    /**
     * The interface (or stub class) to use for the peer's object of that name.
     */
    void registerObjectStubClass(String name, Class remoteInterfaceOrStub);

    Object getRemotableObject(String name);

    Class getRemotableInterface(String name);

    Class getObjectStubClass(String name);
}
