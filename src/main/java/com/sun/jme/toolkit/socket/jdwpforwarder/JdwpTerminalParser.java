/*
 * Represents a parser that has stopped reading and records whether the stream ended with a dispose
 * command or broke.
 */
package com.sun.jme.toolkit.socket.jdwpforwarder;

final class JdwpTerminalParser implements JdwpProtocolParser {

    private final boolean disposed;
    private final boolean broken;

    private JdwpTerminalParser(final boolean disposed, final boolean broken) {

        this.disposed = disposed;
        this.broken = broken;

    }

    public boolean isInitialized() {

        return true;

    }

    public boolean isFinished() {

        return true;

    }

    public boolean isDisposed() {

        return disposed;

    }

    public boolean isBroken() {

        return broken;

    }

    public JdwpProtocolParser update(final int value) {

        // Any byte after termination marks the stream broken but keeps the disposed flag, so data
        // sent after a dispose command shows as both.
        return broken ? this : new JdwpTerminalParser(disposed, true);

    }

    public static JdwpTerminalParser getInstance(final boolean disposed, final boolean broken) {

        return new JdwpTerminalParser(disposed, broken);

    }

}// end class JdwpTerminalParser
