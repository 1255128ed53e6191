package com.sun.jme.toolkit.remoting.client.api;

/**
 * Abstract communication with the server end, this Class encapsulates a can
 * do it all server connection.
 */
public interface ObjectServerConnection
{
    /**
     * Locate a remote object.
     * 
     * @param type The Interface that the object must implement.
     * @param objectID String identifier to object being searched for.
     * @return The object found.
     * @throws Exception Unable to lookup the object.
     */
    public <T> T findObject( Class< T > type, String objectID )
        throws Exception;
    
    
    /**
     * Register a callback.
     * 
     * @param callbackID The name of callback class the server is expecting.
     * @param type Interface type of the callback handler.
     * @param callback The handler to be added.
     * @param reg The Class that can register the callback handler.
     * @throws Exception Problem communication with the server or adding the
     *             callback.
     */
    public <ListenerType> void registerCallback( 
        String callbackID, 
        Class<ListenerType> type, 
        ListenerType callback,
        CallbackRegistration reg )
            throws Exception;


    /**
     * Register a callback by naming the methods used to register and
     * unregister it.
     * 
     * @param callbackID The name of callback class the server is expecting.
     * @param listener Interface type to register.
     * @param callback Callback handler.
     * @param register Method used to register the callback.
     * @param unregister Method used to remove the callback.
     * @throws Exception Unable to register the callback.
     */
    public <ListenerType> void registerCallback( String callbackID, 
                                                 Class<ListenerType> listener,
                                                 ListenerType callback,
                                                 String register, 
                                                 String unregister )
        throws Exception;


    /**
     * Remove a callback from the server.
     * 
     * @param callbackID The class name of the callback handler.
     * @param callback The callback handler to remove.
     * @throws Exception Unable to remove the callback.
     */
    public void unregisterCallback( String callbackID, Object callback )
        throws Exception;


    /**
     * @return True if the connection is alive.
     */
    public boolean isAlive( );


    /**
     * Add a listener for failed or broken connections.
     * 
     * @param listener Object to be called when the connection is lost while
     *            connected to the server.
     */
    public void addConnectionListener( ObjectServerConnectionListener listener );
    
    
    /**
     * Remove a connection listener.
     * @param listener Listener to be removed.
     */
    public void removeConnectionListener( ObjectServerConnectionListener listener );
}
