package com.sun.jme.toolkit.remoting.client.api;

import java.io.Serializable;

/**
 * Registers and unregisters a callback handler with an exported object.
 */
public interface CallbackRegistration<ListenerClass, ObservableClass> extends Serializable
{
    /**
     * Add a callback handler to the subject (ie exported-instance).
     * 
     * @param listener The callback handler to add.
     * @param subject An object exported from a device this callback
     *                handler wants to listen to.
     * @throws Exception Problem communicating with the server.
     */
    public void registerWith( ListenerClass listener, ObservableClass subject )
        throws Exception;


    /**
     * Remove the callback from the subject.
     * 
     * @param listener The callback handler to remove.
     * @param subject An exported object this listener has previously registered
     *                for.
     * @throws Exception Problem communicating with the server.
     */
    public void unregisterFrom( ListenerClass listener, ObservableClass subject )
        throws Exception;
}
