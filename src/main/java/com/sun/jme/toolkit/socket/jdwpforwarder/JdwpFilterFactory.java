package com.sun.jme.toolkit.socket.jdwpforwarder;

import com.sun.jme.toolkit.socket.portforwarder.Filter;
import com.sun.jme.toolkit.socket.portforwarder.FilterFactory;

/**
 * Filters of what a debugger sends: its connection ends when it disposes of the VM, or when what
 * it sends is no JDWP.
 */
final class JdwpFilterFactory implements FilterFactory {
    private static final JdwpFilterFactory INSTANCE = new JdwpFilterFactory();

    static JdwpFilterFactory getInstance() {
        return INSTANCE;
    }

    public Filter createFilter() {
        return new Filter() {
            private JdwpProtocolParser parser = new JdwpHandshakeParser(new JdwpPacketParser());

            public boolean update(int value) {
                parser = parser.update(value);
                return !parser.isFinished();
            }
        };
    }
}
