/*
 * Matches the start of a JDWP stream one byte at a time against the literal handshake string. Once
 * all fourteen characters match, control passes to the next parser; the first mismatch yields a
 * broken terminal parser.
 */
package com.sun.jme.toolkit.socket.jdwpforwarder;

/**
 * This class is used to match the JDWP handshake string.
 */
final class JdwpHandshakeParser implements JdwpProtocolParser {

    private static final char[] HANDSHAKE_STRING = "JDWP-Handshake".toCharArray();
    /**
     * Index of the next expected character; it only grows, since a match or a mismatch ends this
     * parser.
     */
    private int               offset;

    private final JdwpProtocolParser nextParser;

    public JdwpHandshakeParser(final JdwpProtocolParser nextParser) {

        this.nextParser = nextParser;

    }

    public boolean isInitialized() {

        return false;

    }

    public boolean isFinished() {

        return false;

    }

    public boolean isDisposed() {

        return false;

    }

    public boolean isBroken() {

        return false;

    }

    public JdwpProtocolParser update(final int value) {

        if (HANDSHAKE_STRING[offset++] != value)
            return JdwpTerminalParser.getInstance(false, true);

        if (offset == HANDSHAKE_STRING.length)
            return nextParser;

        return this;

    }

}// end class JdwpHandshakeParser
