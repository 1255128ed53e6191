package com.sun.jme.toolkit.socket.jdwpforwarder;

/**
 * One state of the reading of a debugger's JDWP stream: the handshake, the packets, the end.
 */
interface JdwpProtocolParser {
    /** Whether the handshake is over. */
    boolean isInitialized();

    /** Whether the stream has ended: the debugger disposed of the VM, or the stream broke. */
    boolean isFinished();

    boolean isDisposed();

    /** Whether the stream is no JDWP stream, or goes on after its end. */
    boolean isBroken();

    /**
     * @return the state after the byte
     */
    JdwpProtocolParser update(int value);
}
