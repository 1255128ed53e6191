package com.sun.jme.toolkit.remoting.client.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.CallbackNotification;
import com.sun.jme.toolkit.remoting.shared.rmiimpl.CallbackServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Client side part of the JMX based remote callback system
 */
public class CallbackClient implements NotificationListener {
    private static final Logger LOGGER  = Logger.getLogger(CallbackClient.class);
    /**
     * The same filter instance goes to both add and remove, because JMX removes a listener only
     * when listener, filter and handback all match the original registration.
     */
    public static NotificationFilter FILTER = new CallbackNotificationFilter();

    /**
     * Returns null if the name is malformed. The name here is fixed, so this path only matters if
     * objectName() changes.
     */
    private static ObjectName serverObjectName() {
        try {
            return ObjectServerConnectionImpl.objectName("CallbackServer");
        } catch (MalformedObjectNameException e) {
            return null;
        }
    }

    /**
     * map of local registered callbacks. the key is the remote object name
     */
    private Map<String, List<CallbackEntry>> listenerRegistry = new HashMap<String, List<CallbackEntry>>();
    /**
     * stub to the mbean on the server
     */
    private final CallbackServer remoteServerObject;
    /**
     * Remote JMX connection. used to register/unregister for server side notifications
     */
    private final MBeanServerConnection mBeanConnection;

    /**
     * @param mBeanConnection  Remote JMX connection. used to register/unregister for server side notifications
     * @param remoteServerObject  stub to the mbean on the server
     */
    public CallbackClient(MBeanServerConnection mBeanConnection, CallbackServer remoteServerObject) {
        this.mBeanConnection = mBeanConnection;
        this.remoteServerObject = remoteServerObject;
    }

    /**
     * start this client
     * @throws Exception
     */
    void start() throws Exception {
        registerNotifications();
    }

    /**
     * stop this client
     */
    synchronized void stop() {
        // Server notifications are stopped before local entries are dropped, so no callback is
        // dispatched against a registry being emptied.
        unregisterNotifications();
        unregisterCallbacks();
    }

    private void registerNotifications() throws InstanceNotFoundException, IOException {
        mBeanConnection.addNotificationListener(serverObjectName(), this, FILTER, null);
    }

    private void unregisterNotifications() {
        try {
            // Failures are ignored because the connection may already be closed or lost when stop
            // runs.
            mBeanConnection.removeNotificationListener(serverObjectName(), this, FILTER, null);
        } catch (Exception e) { /* failing here is ok */}
    }

    /**
     * call to register a callback on the remote server
     *
     * @param remoteObjectName  the name of the object on the server which support call backs with this listener type
     * @param listenerType  the type of the listener
     * @param listener  local listener
     * @param registration   logic for registering with the remote server
     * @param <ListenerType>  the type of the listener
     */
    public <ListenerType> void registerCallback(String remoteObjectName, Class<ListenerType> listenerType, ListenerType listener, CallbackRegistration registration) throws Exception {
        // The local entry is added first. Its id is then set from the value the server returns,
        // and notifications are matched on that id.
        final CallbackEntry entry = createCallbackEntry(remoteObjectName, listener);
        try {
            entry.id = remoteServerObject.registerCallback(remoteObjectName, listenerType, registration);
        } catch (Exception e) {
            synchronized (this) {
                final List<CallbackEntry> entries = listenerRegistry.get(remoteObjectName);
                if (entries != null) {
                    entries.remove(entry);
                }
            }
            throw e;
        }
    }

    /**
     * UnRegister a callback on the remote server
     *
     * @param remoteObjectName        the object name of the remote object the listener is registered with
     * @param listener                the listener being un registered
     */
    public void unRegisterCallback(String remoteObjectName, Object listener) throws Exception {
        final CallbackEntry entry = removeCallbackEntry(remoteObjectName, listener);
        // If no local entry matches, the server is not contacted.
        if (entry != null) {
            remoteServerObject.unregisterCallback(entry.id);
        }
    }

    private void unregisterCallbacks() {
        // Each key is removed from the map as it is processed, so the loop ends once every remote
        // object name has been handled.
        while (listenerRegistry.keySet().size() > 0) {
            String remoteObjectName = listenerRegistry.keySet().iterator().next();
            for (CallbackEntry entry : listenerRegistry.remove(remoteObjectName)) {
                try {
                    // Each remote unregister is tried on its own, so one failure does not stop the
                    // rest.
                    remoteServerObject.unregisterCallback(entry.id);
                } catch (Exception e) { /* nothing to do here, may be dead already */}
            }
        }
    }

    private synchronized CallbackEntry createCallbackEntry(String remoteObjectName, Object listener) {
        // A list is created on first use for each remote object name. Emptied lists stay in the
        // map until stop.
        if (listenerRegistry.get(remoteObjectName) == null) {
            listenerRegistry.put(remoteObjectName, new ArrayList<CallbackEntry>());
        }
        CallbackEntry entry = new CallbackEntry();
        entry.listener = listener;
        entry.remoteObjectName = remoteObjectName;
        listenerRegistry.get(remoteObjectName).add(entry);
        return entry;
    }

    private synchronized CallbackEntry removeCallbackEntry(String remoteObjectName, Object listener) {
        CallbackEntry entry = null;
        if (listenerRegistry.get(remoteObjectName) != null) {
            final Iterator iterator = listenerRegistry.get(remoteObjectName).iterator();
            while (iterator.hasNext()) {
                CallbackEntry entry1 = (CallbackEntry) iterator.next();
                // Matches by equals and removes only the first match. A listener registered twice
                // needs two unregister calls.
                if (entry1.listener.equals(listener)) {
                    entry = entry1;
                    iterator.remove();
                    break;
                }
            }
        }
        return entry;
    }

    private synchronized CallbackEntry removeCallbackEntry(String remoteObjectName, long callbackId) {
        CallbackEntry entry = null;
        if (listenerRegistry.get(remoteObjectName) != null) {
            final Iterator iterator = listenerRegistry.get(remoteObjectName).iterator();
            while (iterator.hasNext()) {
                CallbackEntry entry1 = (CallbackEntry) iterator.next();
                // Matches on the id the server assigned at registration.
                if (entry1.id == callbackId) {
                    entry = entry1;
                    iterator.remove();
                    break;
                }
            }
        }
        return entry;
    }

    public synchronized void handleNotification(Notification anyNotification, Object object) {
        LOGGER.debug("Handling notification "+anyNotification);
        // The cast holds because FILTER lets only CallbackNotification through.
        CallbackNotification notification = (CallbackNotification) anyNotification;
        final List<CallbackEntry> entries = listenerRegistry.get(notification.getRemoteObjectName());
        if (entries != null && entries.size() != 0) {
            for (CallbackEntry entry : entries) {
                // Only the entry whose id matches is invoked. After a successful invocation the
                // method returns.
                if (entry.id == notification.getCallbackId()) {
                    try {
                        invokeMethod(entry.listener, notification.getMethodCalled(), notification.getMethodParams(), notification.getArgsPassed());
                        return;
                    } catch (Exception e) {
                        // A callback that throws is dropped locally and on the server, so later
                        // notifications do not invoke it again.
                        disfunctionalCallback(notification);
                        System.err.println("Failed to invoke callback:");
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Called while handleNotification holds the lock. The synchronized removeCallbackEntry
     * re-enters it on the same thread.
     */
    private void disfunctionalCallback(CallbackNotification notification) {
        removeCallbackEntry(notification.getRemoteObjectName(), notification.getCallbackId());
        try {
            remoteServerObject.unregisterCallback(notification.getCallbackId());
        } catch (Exception e) { /* ignore on failures */}
    }

    private void invokeMethod(Object listener, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included. paramTypes must match the
        // declared parameter types exactly.
        listener.getClass().getMethod(methodName, paramTypes).invoke(listener, args);
    }

    /**
     * id is 0 until the server's registration id is assigned.
     */
    static class CallbackEntry {
        long id;
        String remoteObjectName;
        Object listener;
    }

    static class CallbackNotificationFilter implements NotificationFilter {
        public boolean isNotificationEnabled(Notification notification) {
            // Only CallbackNotification passes, which is what handleNotification's cast relies on.
            final boolean toReturn = notification instanceof CallbackNotification;
            LOGGER.debug("isNotificationEnabled "+notification+" returns "+toReturn);
            return toReturn;
        }
    }
}
