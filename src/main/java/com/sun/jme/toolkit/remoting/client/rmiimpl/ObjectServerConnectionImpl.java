package com.sun.jme.toolkit.remoting.client.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnectionListener;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.CallbackServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Connection to a remote agent. manages the connection to jmx and the callback client
 */
public class ObjectServerConnectionImpl implements ObjectServerConnection, NotificationListener {
    private static final Logger LOGGER = Logger.getLogger(ObjectServerConnectionImpl.class);

    /**
     * remote connection
     */
    private transient JMXConnector jmxc;
    /**
     * connection to the remote mbeans
     */
    private transient MBeanServerConnection connection;
    /**
     * rmi host to connect to
     */
    private String host;
    /**
     * rmi port to connect to
     */
    private int rmiPort;
    /**
     * rmi name to connect to
     */
    private String name;
    /**
     * remote call back client. manages callbacks from the remote agent
     */
    private CallbackClient callbackClient;
    /**
     * connection listeners, for failures/loss
     */
    private List<ObjectServerConnectionListener> connectionListeners = new ArrayList<ObjectServerConnectionListener>();
    /**
     * number of retries for reconnects
     */
    private int connectionAttemptCount;
    /**
     * time in ms to sleep before reconnects
     */
    private long connectionAttemptDelay;

    public void setConnectionAttemptCount(int connectionAttemptCount) {
        this.connectionAttemptCount = connectionAttemptCount;
    }

    public void setConnectionAttemptDelay(long connectionAttemptDelay) {
        this.connectionAttemptDelay = connectionAttemptDelay;
    }

    public void setRmiRegistryHost(String host) {
        this.host = host;
    }

    public void setRmiRegistryPort(int rmiRegistryPort) {
        this.rmiPort = rmiRegistryPort;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does nothing while a connection exists, so calling start repeatedly is harmless.
     */
    public void start() throws Exception {
        if (connection == null) {
            Map env = new HashMap();
            env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put("java.naming.provider.url", "rmi://" + host + ":" + rmiPort);
            String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + rmiPort + "/" + name;
            try {
                jmxc = connect(env, url);
            } catch (IOException exception) {
                LOGGER.warn("Remote object server is not running at " + url);
                // Listeners hear about the first failure before any retry begins.
                for (ObjectServerConnectionListener listener : connectionListeners) {
                    listener.openFailed();
                }
                // Total attempts are 1 + connectionAttemptCount, and each retry is preceded by the
                // delay. With count 3 and delay 500, that is at most 4 attempts and 1500 ms of
                // sleep. A count of 0 means no retries.
                int attempt = 0;
                while (attempt < connectionAttemptCount) {
                    Thread.sleep(connectionAttemptDelay);
                    try {
                        jmxc = connect(env, url);
                        break;
                    } catch (IOException e) {
                        attempt++;
                    }
                }
                if (jmxc == null) {
                    // The first connect failure is rethrown, not the last retry's.
                    throw exception;
                }
            }
            // Registered before the callback client starts, so a lost connection is noticed from
            // here on.
            jmxc.addConnectionNotificationListener(this, null, null);
            // connection must be set before findObject below. Otherwise lookupMBean would see null
            // and call start again.
            try {
                connection = jmxc.getMBeanServerConnection();
                this.callbackClient = new CallbackClient(connection, findObject(CallbackServer.class, "CallbackServer"));
                this.callbackClient.start();
            } catch (Exception e) {
                callbackClient = null;
                connection = null;
                try {
                    jmxc.removeConnectionNotificationListener(this);
                    jmxc.close();
                } catch (Exception closeException) {
                    LOGGER.debug("Problem closing connection", closeException);
                }
                jmxc = null;
                throw e;
            }
        }
    }

    private JMXConnector connect(Map env, String url) throws IOException {
        LOGGER.info("Connecting to " + url);
        return JMXConnectorFactory.connect(new JMXServiceURL(url), env);
    }

    public void stop() throws Exception {
        // Does nothing unless start completed.
        if (callbackClient == null) {
            return;
        }
        // Callbacks are unregistered while the connection is still open, and only then is it
        // closed.
        callbackClient.stop();
        callbackClient = null;
        connection = null;
        // The listener is removed before close so that closing deliberately is not reported to
        // connection listeners as a lost connection.
        jmxc.removeConnectionNotificationListener(this);
        jmxc.close();
        jmxc = null;
    }

    /**
     * Stops the connection; a failure to stop is only logged.
     */
    public void close() {
        try {
            stop();
        } catch (Exception e) {
            LOGGER.debug("Problem closing connection", e);
        }
    }

    /**
     * determne if this connection is alive and well. if not re-open before using
     *
     * @return true if the client is generally functional
     */
    public boolean isAlive() {
        // False before start and after stop, including the stop triggered by a lost connection.
        return callbackClient != null;
    }

    public void addConnectionListener(ObjectServerConnectionListener listener) {
        LOGGER.debug("addConnectionListener " + listener);
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ObjectServerConnectionListener listener) {
        LOGGER.debug("removeConnectionListener " + listener);
        connectionListeners.remove(listener);
    }

    /**
     * register a callback listener
     *
     * @param remoteObjectName  the remote object to register with
     * @param listenerType      the type to register with
     * @param listener          the listener to invoke when a callback occures
     * @param registration      the logic for un/registering with the remote object
     * @param <ListenerType>    the type to register with
     */
    public <ListenerType> void registerCallback(String remoteObjectName,
                                                Class<ListenerType> listenerType,
                                                ListenerType listener,
                                                CallbackRegistration registration) throws Exception {
        // Requires a successful start; callbackClient is null before that and after stop.
        callbackClient.registerCallback(remoteObjectName, listenerType, listener, registration);
    }

    public <ListenerType> void registerCallback(String remoteObjectName,
                                                Class<ListenerType> listenerType,
                                                ListenerType listener,
                                                String registerMethodName,
                                                String unregisterMethodName) throws Exception {
        // Registration is done by calling the named register and unregister methods reflectively
        // on the remote object.
        callbackClient.registerCallback(remoteObjectName, listenerType, listener, new CallbackRegistrationByReflection(registerMethodName, unregisterMethodName));
    }

    /**
     * UnRegister a callback listener
     *
     * @param remoteObjectName  the remote object to un register from
     * @param listener          the listener to be un registered
     */
    public void unregisterCallback(String remoteObjectName, Object listener) throws Exception {
        callbackClient.unRegisterCallback(remoteObjectName, listener);
    }

    /**
     * search the remote system for an object with the given name which implements the given interface OR extends
     * and implements the given class
     *
     * @param type        the type the object must represent/implement. in fact we return only this type even if the object represents a sub class
     * @param objectName  the name of the object
     * @param <T>         the type to represent
     * @return a proxy to the stored object, null when no object of that name is there
     */
    public <T> T findObject(Class<T> type, String objectName) throws Exception {
        T object = lookupMBean(type, objectName(objectName));
        return connection.isRegistered(objectName(objectName)) ? object : null;
    }

    <T> T lookupMBean(Class<T> type, ObjectName objectName) throws Exception {
        // The connection is opened lazily on the first lookup.
        if (connection == null) {
            start();
        }
        // false means the proxy does not implement NotificationEmitter.
        return type.cast(MBeanServerInvocationHandler.newProxyInstance(connection, objectName, type, false));
    }

    static ObjectName objectName(String name) throws MalformedObjectNameException {
        // E.g. "CallbackServer" gives ":object=CallbackServer". The empty domain resolves to the
        // server's default domain. Names containing characters such as ',' or '=' make this throw.
        return ObjectName.getInstance(":" + "object" + "=" + name);
    }

    public void handleNotification(Notification notification, Object object) {
        LOGGER.info("Notification: " + notification);
        // Only connection notifications are registered on this listener, so the cast holds.
        JMXConnectionNotification connectionNotification = (JMXConnectionNotification) notification;
        // Only CLOSED and FAILED trigger teardown. Other connection notifications are only logged.
        if (connectionNotification.getType().equals(JMXConnectionNotification.CLOSED) || connectionNotification.getType().equals(JMXConnectionNotification.FAILED)) {
            LOGGER.warn("Connection lost!");
            LOGGER.debug("Notifying listeners");
            // Listeners are told before teardown, while this object's state is still intact.
            for (ObjectServerConnectionListener listener : connectionListeners) {
                LOGGER.debug("Notifying listener " + listener);
                listener.connectionLost();
            }
            try {
                // Errors are logged rather than thrown because this method cannot throw checked
                // exceptions.
                stop();
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
    }
}
