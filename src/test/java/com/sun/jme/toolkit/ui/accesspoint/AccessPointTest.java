/*
 * A GUI proxy is added to the shared proxy server, whose static queries then answer for its id:
 * its availability, its connection state and a binary info record read field by field. The same
 * access point is then stored to and loaded from a temporary folder. The server is reused if an
 * instance already exists, and its points are removed in a finally block so later tests start from
 * an empty server. A second test checks that the model reports a real password change once, with
 * the old and the new value.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.ui.accesspoint.api.AccessPoint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The access points the device is handed: what the proxy server answers for an access point that
 * was added, its stored form, and the changes its model tells.
 */
public class AccessPointTest {
    /**
     * The temporary folder serves as the storage root for the store and load round trip.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the string form used in the info record: an int length, then that many chars of two
     * bytes each. A negative length throws NegativeArraySizeException.
     */
    private static String string(DataInputStream in) throws Exception {
        char[] text = new char[in.readInt()];
        for (int i = 0; i < text.length; i++) {
            text[i] = in.readChar();
        }
        return new String(text);
    }

    @Test
    public void addedAccessPointIsWhatTheDeviceIsHanded() throws Exception {
        // A server from an earlier test in the same JVM is reused; a new one is made only when
        // getInstance gives null.
        AccessPointProxyServer server = AccessPointProxyServer.getInstance() != null
                ? AccessPointProxyServer.getInstance() : new AccessPointProxyServer();
        DefaultAccessPointGuiProxy proxy = new DefaultAccessPointGuiProxy();
        proxy.setId(7);
        proxy.setName("Office");
        proxy.setBearerType("wifi");
        proxy.setNetworkType("private");
        proxy.setUseHttpProxyAuth(true);
        proxy.setHttpProxy("proxy:8080");
        proxy.setHttpProxyUserName("me");
        proxy.setHttpProxyPassword("secret");
        proxy.setAvailable(true);
        server.addAccessPointProxy(proxy);
        try {
            // The single id 7 relies on the server holding no other points, which the cleanup in
            // finally keeps true across tests.
            assertArrayEquals(new int[] {7}, AccessPointProxyServer.getAllIds());
            assertTrue(AccessPointProxyServer.isAvailable(7));
            assertFalse(AccessPointProxyServer.isConnected(7));
            // The record holds, in this order: the id, an int 0, the name, the ints 3 and 102, an
            // empty string, the auth flag, then the proxy, user name and password. Reading any
            // field out of order would misalign every field after it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(AccessPointProxyServer.getInfo(7)));
            assertEquals(7, in.readInt());
            assertEquals(0, in.readInt());
            assertEquals("Office", string(in));
            assertEquals(3, in.readInt());
            assertEquals(102, in.readInt());
            assertEquals("", string(in));
            assertTrue(in.readBoolean());
            assertEquals("proxy:8080", string(in));
            assertEquals("me", string(in));
            assertEquals("secret", string(in));

            // The root is set before storing, so the file goes to the temporary folder.
            AccessPointStorage.setRootDirectory(folder.getRoot());
            AccessPointStorage.store(proxy.getAccessPointInfo());
            AccessPoint stored = AccessPointStorage.load(7);
            assertEquals("Office", stored.getName());
            // After the store and load round trip, the decoded password getter gives the same
            // plain text that was set.
            assertEquals("secret", stored.getDecodedHttpProxyPassword());
        } finally {
            // Removing the points in finally keeps the shared server empty even when an assertion
            // above fails.
            server.removeAccessPoints();
        }
    }

    @Test
    public void passwordChangeToldWithTheOldPassword() {
        // The user name and first password are set before the listener is added, so these set-up
        // changes are not recorded.
        AccessPointModel model = new AccessPointModel();
        model.setHttpProxyUserName("me");
        model.setHttpProxyPassword("first");
        final List<PropertyChangeEvent> told = new ArrayList<PropertyChangeEvent>();
        model.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                told.add(event);
            }
        });
        // Setting the same password again fires nothing; only the change to second is reported,
        // giving a single event.
        model.setHttpProxyPassword("first");
        model.setHttpProxyPassword("second");
        assertEquals(1, told.size());
        assertEquals("first", told.get(0).getOldValue());
        assertEquals("second", told.get(0).getNewValue());
    }
}
