package com.sun.jme.toolkit.remoting.client.api;

import java.io.IOException;

/**
 * If the client connection can't be made or is lost, this listener is informed.
 */
public interface ObjectServerConnectionListener
{
    /**
     * Called when the connection to the server could not be opened.
     * 
     * @throws IOException Problem handling the failed open.
     */
    public void openFailed( )
        throws IOException;


    /**
     * The connection has been lost.
     */
    public void connectionLost( );
}
