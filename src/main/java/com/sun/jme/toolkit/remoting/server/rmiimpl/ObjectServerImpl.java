package com.sun.jme.toolkit.remoting.server.rmiimpl;

import com.sun.jme.toolkit.naming.LocalObjectServer;
import com.sun.jme.toolkit.remoting.server.api.ObjectServer;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The object server of a process over JMX: every object bound here that is an MBean is
 * registered in its MBean server as <code>:object=NAME</code>, so that RemotingConnectorImpl
 * exports it; other objects are only kept locally. As the container's root object it is the
 * naming context of every bean of the process.
 */
public class ObjectServerImpl extends LocalObjectServer implements ObjectServer {
    private static final Logger LOGGER = Logger.getLogger(ObjectServerImpl.class);
    private static final String CALLBACK_SERVER = "CallbackServer";

    final MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exports the callback server that clients of this server register their callbacks with.
     */
    public void start() throws Exception {
        mBeanServer.registerMBean(new CallbackServerImpl(this), objectName(CALLBACK_SERVER));
    }

    public void stop() throws Exception {
        mBeanServer.unregisterMBean(objectName(CALLBACK_SERVER));
    }

    public void registerObject(Object object, String name) {
        rebind(name, object);
    }

    public void unregisterObject(String name) {
        unbind(name);
    }

    public Object findLocalObject(String name) {
        try {
            return lookup(name);
        } catch (NamingException e) {
            return null;
        }
    }

    @Override
    public void bind(String name, Object object) throws NamingException {
        super.bind(name, object);
        export(name, object);
    }

    @Override
    public void rebind(String name, Object object) {
        unexport(name);
        super.rebind(name, object);
        export(name, object);
    }

    @Override
    public void unbind(String name) {
        unexport(name);
        super.unbind(name);
    }

    private void export(String name, Object object) {
        try {
            mBeanServer.registerMBean(object, objectName(name));
            LOGGER.debug("Exported " + name);
        } catch (NotCompliantMBeanException e) {
            LOGGER.debug("Not exported, no MBean: " + name);
        } catch (JMException e) {
            LOGGER.debug("Not exported: " + name, e);
        }
    }

    private void unexport(String name) {
        try {
            ObjectName objectName = objectName(name);
            if (mBeanServer.isRegistered(objectName)) {
                mBeanServer.unregisterMBean(objectName);
            }
        } catch (JMException e) {
            LOGGER.debug("Cannot unexport " + name, e);
        }
    }

    /**
     * The name clients use: ":object=NAME" in the server's default domain.
     */
    static ObjectName objectName(String name) throws JMException {
        return ObjectName.getInstance(":object=" + name);
    }
}
