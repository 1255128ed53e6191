/*
 * Registers itself with a shared JavameServicesBridgeFactory and builds one JavameServiceBridge
 * per request by loading a configured class by name. The four setters must be called before create
 * or createInstance, since both rely on the values they store.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

public final class JavameServiceBridgeFactory implements JavameRemotingBridgeFactory {
    private JavameServicesBridgeFactory jmeServicesBridgeFactory;
    private String jmeServiceName;
    private String jseServiceName;
    private String bridgeClassName;

    public void setJmeServicesBridgeFactory(JavameServicesBridgeFactory jmeServicesBridgeFactory) {
        this.jmeServicesBridgeFactory = jmeServicesBridgeFactory;
    }

    public void setJmeServiceName(String jmeServiceName) {
        this.jmeServiceName = jmeServiceName;
    }

    public void setJseServiceName(String jseServiceName) {
        this.jseServiceName = jseServiceName;
    }

    public void setBridgeClassName(String bridgeClassName) {
        this.bridgeClassName = bridgeClassName;
    }

    /**
     * Adds this factory to the shared list, so every later
     * JavameServicesBridgeFactory.createInstance call also builds this bridge; destroy takes it
     * out again.
     */
    public void create() {
        jmeServicesBridgeFactory.addServiceBridgeFactory(this);
    }

    public void destroy() {
        jmeServicesBridgeFactory.removeServiceBridgeFactory(this);
    }

    public JavameServiceBridge createInstance(ObjectServer objectServer, JavameRemotingService jmeRemotingService) {
        JavameServiceBridge jmeServiceBridge;
        try {
            // Each call loads the named class and creates a new instance through its no-argument
            // constructor. A class that is not a JavameServiceBridge fails here with
            // ClassCastException.
            jmeServiceBridge = (JavameServiceBridge) Class.forName(bridgeClassName).newInstance();
            jmeServiceBridge.setObjectServer(objectServer);
            jmeServiceBridge.setJmeRemotingService(jmeRemotingService);
            jmeServiceBridge.setJmeServiceName(jmeServiceName);
            jmeServiceBridge.setJseServiceName(jseServiceName);
            return jmeServiceBridge;
        } catch (ClassNotFoundException e) {
            // Reflection failures are rethrown unchecked, so callers need no checked exception
            // handling.
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

}
