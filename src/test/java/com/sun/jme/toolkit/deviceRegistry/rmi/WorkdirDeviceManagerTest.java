/*
 * Tests WorkdirDeviceManager, which the tests show giving numeric ids to named devices and keeping
 * a folder per device name under t/r/work in user.home. Also tests DeviceStateManagerImpl's state
 * tracking. setUp points user.home at the temporary root, and tearDown restores it. start builds a
 * manager over that work directory, with a listener that adds registered and unregistered events
 * to events. Calling start again on the same folder acts as a restart: registrations are gone, but
 * the folders on disk let a known name get its old id back.
 */
package com.sun.jme.toolkit.deviceRegistry.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistration;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceRegistrationListener;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.environment.WorkdirHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkdirDeviceManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File work;
    private final List<String> events = new ArrayList<String>();

    private String home;

    @Before
    public void setUp() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        // Where the helper settings in start resolve to: toolkits t, release r and work work under
        // user.home.
        work = new File(folder.getRoot(), "t/r/work");
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", home);
    }

    private WorkdirDeviceManager start() throws Exception {
        WorkdirHelper helper = new WorkdirHelper();
        helper.setToolkitsDirectory("t");
        helper.setReleaseDirectory("r");
        helper.setWorkDirectory("work");
        WorkdirDeviceManager manager = new WorkdirDeviceManager();
        manager.setWorkdirHelper(helper);
        manager.addDeviceRegistrationListener(new DeviceRegistrationListener() {
            public void deviceRegistered(int id) {
                events.add("registered " + id);
            }

            public void deviceUnregistered(int id) {
                events.add("unregistered " + id);
            }
        });
        manager.start();
        return manager;
    }

    @Test
    public void allocatesTheLowestFreeIdsAndKeepsThemAcrossRestarts() throws Exception {
        WorkdirDeviceManager manager = start();
        // Ids start at 0 and rise in allocation order; C, with a null adapter, still gets id 2,
        // but getDeviceIds("emulator") lists only A and B.
        assertEquals(0, manager.allocateDeviceId(new RegistrationData("A", "emulator")));
        assertEquals(1, manager.allocateDeviceId(new RegistrationData("B", "emulator")));
        assertEquals(2, manager.allocateDeviceId(new RegistrationData("C", null)));
        // Each allocation writes a properties.xml in a folder named after the device.
        assertTrue(new File(work, "B/properties.xml").isFile());
        assertArrayEquals(new int[] {0, 1}, manager.getDeviceIds("emulator"));

        WorkdirDeviceManager restarted = start();
        // After a restart nothing is registered, yet lookupWorkDirDevice finds B's id 1 from its
        // folder.
        assertEquals(0, restarted.getDeviceRegistrations().length);
        assertEquals(1, restarted.lookupWorkDirDevice("B"));
        assertEquals(1, restarted.allocateDeviceId(new RegistrationData("B", "emulator")));
        assertEquals("emulator", restarted.getDeviceRegistration(1).getAdapter());
        // D gets 3 rather than 0 or 2, so ids whose folders remain on disk are treated as taken.
        assertEquals(3, restarted.allocateDeviceId(new RegistrationData("D", null)));
        assertEquals(new File(work, "B"), restarted.getDeviceWorkDirectory(1));
    }

    @Test
    public void releaseRemovesTheDeviceAndItsFolderAndAReuseWritesItAgain() throws Exception {
        WorkdirDeviceManager manager = start();
        manager.allocateDeviceId(new RegistrationData("A", null));
        // Restarted so A is known only from its folder; allocating it again must return its old id
        // 0.
        manager = start();
        assertEquals(0, manager.allocateDeviceId(new RegistrationData("A", null)));
        // Release unregisters the id, forgets the name and deletes A's folder.
        manager.releaseDeviceId(0);
        assertEquals(null, manager.getDeviceRegistration(0));
        assertEquals(-1, manager.lookupDeviceId("A"));
        assertFalse(new File(work, "A").exists());
        assertEquals(0, manager.allocateDeviceId(new RegistrationData("A", null)));
        // Reusing the name writes properties.xml again in the recreated folder.
        assertTrue(new File(manager.getDeviceWorkDirectory(0), "properties.xml").isFile());
        // Three allocations and one release across both managers produce just one registered and
        // one unregistered event.
        assertEquals("[registered 0, unregistered 0]", events.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesADeviceNameOutsideTheWorkDirectory() throws Exception {
        // A name that climbs out with .. must be rejected with IllegalArgumentException.
        start().allocateDeviceId(new RegistrationData("../outside", null));
    }

    @Test
    public void namesRealDevicesUniquelyAndKnowsThemAgainByTheirProduct() throws Exception {
        WorkdirDeviceManager manager = start();
        // Real devices sharing the name Phone are numbered Phone1 and Phone2; the first also
        // carries an address, product UUID and description.
        RegistrationData phone = new RegistrationData("Phone", "odt");
        phone.setProperty("DEVICE_ADDR", "10.0.0.1");
        phone.setProperty("PRODUCT_UUID", "uuid");
        phone.setProperty("PRODUCT_DESCR", "descr");
        // A clone is passed, so the same data can be sent again after the restart.
        int first = manager.allocateDeviceId((RegistrationData) phone.clone());
        RegistrationData other = new RegistrationData("Phone", "odt");
        other.setProperty("DEVICE_ADDR", "10.0.0.2");
        int second = manager.allocateDeviceId(other);
        assertEquals("Phone1", manager.getDeviceRegistration(first).getName());
        assertEquals("Phone2", manager.getDeviceRegistration(second).getName());

        manager = start();
        // After a restart, the same product data gets the first id and the name Phone1 back.
        assertEquals(first, manager.allocateDeviceId((RegistrationData) phone.clone()));
        assertEquals("Phone1", manager.getDeviceRegistration(first).getName());
    }

    @Test
    public void statesFollowRegistrationAndReachDeviceManagerListeners() {
        DeviceStateManagerImpl states = new DeviceStateManagerImpl();
        states.registeredDevice(4);
        DeviceRegistration listener = new DeviceRegistration() {
            public void registeredDevice(int id) {
                events.add("connected " + id);
            }

            public void unregisteredDevice(int id) {
                events.add("disconnected " + id);
            }
        };
        states.addDeviceManagerListener(listener);
        // A registered device reads as CONNECTED.
        assertEquals(DeviceState.CONNECTED, states.getDeviceState(4));
        states.setDeviceState(4, DeviceState.UNAVAILABLE);
        states.unregisteredDevice(4);
        // Once unregistered, the state reads AVAILABLE even though UNAVAILABLE was set before.
        assertEquals(DeviceState.AVAILABLE, states.getDeviceState(4));
        // The listener was added after registeredDevice(4), yet it still receives "connected 4".
        assertEquals("[connected 4, disconnected 4]", events.toString());
    }
}
