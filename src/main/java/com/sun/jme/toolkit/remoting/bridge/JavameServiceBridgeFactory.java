/*
 * Holds settings given through its setters and registers itself with a JavameServicesBridgeFactory
 * on create, then removes itself on destroy. Each createInstance call loads the configured bridge
 * class by name, makes a new instance and gives it the object server, the remoting service and
 * both service names.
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

    public void create() {
        // setJmeServicesBridgeFactory must be called before create or destroy, or these calls
        // dereference null.
        jmeServicesBridgeFactory.addServiceBridgeFactory(this);
    }

    public void destroy() {
        jmeServicesBridgeFactory.removeServiceBridgeFactory(this);
    }

    @Override
    public JavameServiceBridge createInstance(ObjectServer objectServer, JavameRemotingService remotingService) {
        try {
            // The class needs an accessible no-argument constructor and must implement
            // JavameServiceBridge, or the cast throws ClassCastException.
            JavameServiceBridge bridge = (JavameServiceBridge) Class.forName(bridgeClassName).newInstance();
            bridge.setObjectServer(objectServer);
            bridge.setJmeRemotingService(remotingService);
            bridge.setJmeServiceName(jmeServiceName);
            bridge.setJseServiceName(jseServiceName);
            return bridge;
        } catch (ClassNotFoundException cnfe) {
            // Checked reflection failures are wrapped as unchecked IllegalStateException with the
            // original kept as the cause.
            throw new IllegalStateException(cnfe);
        } catch (InstantiationException ie) {
            throw new IllegalStateException(ie);
        } catch (IllegalAccessException iae) {
            throw new IllegalStateException(iae);
        }
    }
}
