package com.sun.spot.io.j2me.radiogram;

import javax.microedition.io.DatagramConnection;

/**
 * Stand-in (stubs/) for the SunSPOT radiogram connection: datagrams from SPOTs, received within a
 * timeout.
 */
public interface RadiogramConnection extends DatagramConnection {

    /**
     * @param millis how long a receive waits before a TimeoutException
     */
    void setTimeout(long millis);
}
