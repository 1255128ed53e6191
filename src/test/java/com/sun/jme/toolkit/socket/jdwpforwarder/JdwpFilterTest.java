package com.sun.jme.toolkit.socket.jdwpforwarder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.socket.portforwarder.Filter;

import org.junit.Test;

/**
 * What a debugger sends through the JDWP forwarder: its connection ends when it disposes of the
 * VM or sends no JDWP.
 */
public class JdwpFilterTest {
    private static boolean send(Filter filter, byte[] bytes) {
        boolean open = true;
        for (byte b : bytes) {
            open = filter.update(b & 0xff);
        }
        return open;
    }

    @Test
    public void theConnectionEndsAtTheDebuggersDisposeOrAtAnythingButJdwp() {
        Filter filter = JdwpFilterFactory.getInstance().createFilter();
        assertTrue(send(filter, "JDWP-Handshake".getBytes()));
        // VirtualMachine.Version: length 11, id 1, flags 0, command set 1, command 1
        assertTrue(send(filter, new byte[] {0, 0, 0, 11, 0, 0, 0, 1, 0, 1, 1}));
        // a reply (flags 0x80) of command set 1, command 6 is no dispose
        assertTrue(send(filter, new byte[] {0, 0, 0, 11, 0, 0, 0, 2, (byte) 0x80, 1, 6}));
        // VirtualMachine.Dispose
        assertFalse(send(filter, new byte[] {0, 0, 0, 11, 0, 0, 0, 3, 0, 1, 6}));

        assertFalse(JdwpFilterFactory.getInstance().createFilter().update('X'));
    }
}
