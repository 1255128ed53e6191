package com.sun.jme.toolkit.remoting.client.api;

/**
 * A connection to remote objects on some host.
 */
public interface ObjectServerConnection {

    /**
     * Dynamically get a reference to an object implementing the named
     * interface.
     *
     * @param interf
     *            The interface class for the proxy.
     * @param key
     *            The key the remote object is known by.
     * @return a reference to a proxy for the named interface
     * @throws Exception
     *             if the lookup failed
     */
    <T> T findObject(Class<T> interf, String key) throws Exception;

    /**
     * Dynamically register a callback proxy object on the server for the given
     * interface.
     *
     * @param <ListenerType>
     *            The interface which we expect this callback to implement.
     * @param key
     *            The key associated with this callback
     * @param callbackInterface
     *            The interface class of the callback.
     * @param proxyObjectToNotify
     *            The object to be notified.
     * @param registration
     *            The object to be used to access the callback data.
     */
    <ListenerType> void registerCallback(String key,
            Class<ListenerType> callbackInterface,
            ListenerType proxyObjectToNotify, CallbackRegistration registration)
            throws Exception;

    /**
     * Dynamically register a callback proxy object on the server for the given
     * interface.
     *
     * @param <ListenerType>
     *            The interface which we expect this callback to implement.
     * @param callbackId
     *            The id associated with this callback
     * @param interfce
     *            The interface class of the callback.
     * @param cb
     *            The object implementing that interface which is to be
     *            notified.
     * @param interfaceName
     *            The fully qualified class name of the interface to register the
     *            callback on.
     * @param methodName
     *            The name of the method to be called.
     */
    <ListenerType> void registerCallback(String callbackId,
            Class<ListenerType> interfce, ListenerType cb,
            String interfaceName, String methodName) throws Exception;

    /**
     * De-register a callback proxy object on the server for the given callback
     * id.
     *
     * @param callbackID
     *            The id associated with this callback
     * @param callback
     *            The object previously passed via registerCallback().
     */
    void unregisterCallback(String callbackID, Object callback)
            throws Exception;

    /**
     * Declares no checked exception, so it can be checked before findObject or registerCallback;
     * those calls still declare Exception even after a true result.
     */
    boolean isAlive();

    /**
     * These listeners are ObjectServerConnectionListener objects, separate from the remote
     * callbacks passed to registerCallback.
     */
    void addConnectionListener(ObjectServerConnectionListener conL);

    /**
     * Counterpart of addConnectionListener; neither declares a checked exception.
     */
    void removeConnectionListener(ObjectServerConnectionListener conL);

    /**
     * Unlike the lookup and callback methods, close declares no checked exception, so a caller can
     * put it in a finally block without another try.
     */
    void close();

}
