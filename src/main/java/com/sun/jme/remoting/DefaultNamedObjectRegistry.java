/*
 * Keeps name-keyed maps: exported objects are stored with their remote interfaces, and stub
 * classes are registered separately. Unknown names return null. ConcurrentHashMap rejects null
 * keys and values, so a null name, object or class throws NullPointerException.
 */
package com.sun.jme.remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe NamedObjectRegistry.
 */
public class DefaultNamedObjectRegistry implements NamedObjectRegistry {
    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
    private final Map<String, Class> interfaces = new ConcurrentHashMap<String, Class>();
    private final Map<String, Class> stubClasses = new ConcurrentHashMap<String, Class>();

    public void registerRemotableObject(String name, Object object, Class remoteInterface) {
        objects.put(name, object);
        interfaces.put(name, remoteInterface);
    }

    /**
     * Registering an existing name replaces the earlier entry, in these maps and in the two above.
     */
    public void registerObjectStubClass(String name, Class remoteInterfaceOrStub) {
        stubClasses.put(name, remoteInterfaceOrStub);
    }

    public Object getRemotableObject(String name) {
        return objects.get(name);
    }

    public Class getRemotableInterface(String name) {
        return interfaces.get(name);
    }

    public Class getObjectStubClass(String name) {
        return stubClasses.get(name);
    }
}
