package com.sun.jme.toolkit.remoting.shared.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;

/**
 * Registers listeners of remote clients with the objects of an object server; each call on such
 * a listener reaches the client as a CallbackNotification.
 */
public interface CallbackServer {
    /**
     * @return the id that the notifications of this callback carry
     */
    long registerCallback(String objectName, Class interfaceClass, CallbackRegistration registration)
            throws Exception;

    void unregisterCallback(long id) throws Exception;
}
