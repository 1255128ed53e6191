/*
 * Base for one service bridge. JavameServiceBridgeFactory creates subclasses reflectively, so each
 * needs an accessible no-argument constructor, then fills the four protected fields through these
 * final setters.
 */
package com.sun.jme.toolkit.remoting.bridge;

import com.sun.jme.remoting.CommException;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

public abstract class JavameServiceBridge {
    protected ObjectServer objectServer;
    protected JavameRemotingService jmeRemotingService;
    protected String jmeServiceName;
    protected String jseServiceName;

    public final void setObjectServer(ObjectServer objectServer) {
        this.objectServer = objectServer;
    }

    public final void setJmeRemotingService(JavameRemotingService jmeRemotingService) {
        this.jmeRemotingService = jmeRemotingService;
    }

    public final void setJmeServiceName(String jmeServiceName) {
        this.jmeServiceName = jmeServiceName;
    }

    public final void setJseServiceName(String jseServiceName) {
        this.jseServiceName = jseServiceName;
    }

    /**
     * Called by JavameServicesBridge in registration order; throwing leaves later bridges
     * unstarted.
     */
    public abstract void start() throws CommException;

    public abstract void stop();
}
