/*
 * Checks that DeviceAddressManagerImpl counts references to equal addresses. It also checks that a
 * fresh instance reading the same storage file loads the addresses still held when the first one
 * stopped.
 */
package com.sun.jme.toolkit.devicedetection.rmi;

import static org.junit.Assert.assertEquals;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceIpAddress;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device addresses: counted references, and the stored set a later start loads.
 */
public class DeviceAddressManagerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addressesAreCountedStoredAndLoaded() throws Exception {
        File storage = new File(folder.getRoot(), "addresses.xml");
        DeviceAddressManagerImpl manager = new DeviceAddressManagerImpl();
        manager.setStorageFile(storage);
        manager.start();
        DeviceIpAddress phone = new DeviceIpAddress("10.0.0.2");
        // Each add returns the reference count after it; a new DeviceIpAddress with the same text
        // counts as the same address, so the second add returns 2.
        assertEquals(1, manager.addDeviceAddress(phone));
        assertEquals(2, manager.addDeviceAddress(new DeviceIpAddress("10.0.0.2")));
        assertEquals(1, manager.addDeviceAddress(new DeviceIpAddress("10.0.0.3")));
        assertEquals(1, manager.removeDeviceAddress(phone));
        assertEquals(0, manager.removeDeviceAddress(new DeviceIpAddress("10.0.0.3")));
        // An address that was never added also yields 0.
        assertEquals(0, manager.removeDeviceAddress(new DeviceIpAddress("10.0.0.9")));
        for (int i = 0; i < 100 && manager.getDeviceAddresses().length > 1; i++) {
            Thread.sleep(50);
        }
        manager.stop();

        DeviceAddressManagerImpl later = new DeviceAddressManagerImpl();
        later.setStorageFile(storage);
        later.start();
        assertEquals(Arrays.asList((DeviceAddress) phone), Arrays.asList(later.getDeviceAddresses()));
    }
}
