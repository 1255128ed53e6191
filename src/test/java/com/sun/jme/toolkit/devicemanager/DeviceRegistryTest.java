/*
 * Starts device processes with the helpers of DeviceManagerStartTest and talks to the device
 * manager over an RMI object-server connection named device-manager. The tests check
 * registrations, device states and the work folder of each device. A device process runs the
 * shutdown and device-registration modules under a given device.name. One test has such a device
 * bring up the device manager itself, one has the CldcEmulator adapter start and stop an emulator,
 * and one starts a device by hand under a name the adapter already registered. tearDown uses the
 * connection field to close the device manager and then the connection.
 */
package com.sun.jme.toolkit.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateManager;
import com.sun.jme.toolkit.deviceadapter.genericemulator.GenericEmulatorDeviceAdapterMBean;
import com.sun.jme.toolkit.remoting.client.rmiimpl.ObjectServerConnectionImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A device process (the modules shutdown and device-registration) registers with the device
 * manager over RMI/JMX.
 */
public class DeviceRegistryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ObjectServerConnectionImpl connection;

    @After
    public void tearDown() throws Exception {
        if (connection != null) {
            // Closing through the DeviceManager ends the device-manager process of the test.
            connection.findObject(DeviceManager.class, "DeviceManager").closeDeviceManager();
            connection.close();
        }
    }

    private Process startDevice(File work, int port, String name) throws Exception {
        List<String> command = DeviceManagerStartTest.command("-Duser.home=" + work,
                "-Ddevice-manager.port=" + port, "-Dmodules=shutdown,device-registration",
                "-Ddevice.name=" + name);
        File log = folder.newFile(name + ".log");
        Process device = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // A device process is treated as up after three "Objects started" lines; a device manager
        // takes two.
        DeviceManagerStartTest.waitForLog(log, "Objects started", 3);
        return device;
    }

    private DeviceManager startDeviceManager(File work, int port) throws Exception {
        File log = folder.newFile("dm.log");
        new ProcessBuilder(DeviceManagerStartTest.command("-Duser.home=" + work,
                "-Ddevice-manager.port=" + port)).redirectErrorStream(true).redirectOutput(log).start();
        DeviceManagerStartTest.waitForLog(log, "Objects started", 2);
        return connect(port);
    }

    private DeviceManager connect(int port) throws Exception {
        // Kept in the field so tearDown can close the device manager; a later call replaces the
        // earlier connection.
        connection = new ObjectServerConnectionImpl();
        connection.setRmiRegistryHost("127.0.0.1");
        connection.setRmiRegistryPort(port);
        connection.setName("device-manager");
        return connection.findObject(DeviceManager.class, "DeviceManager");
    }

    @Test
    public void aDeviceStartsTheDeviceManagerRegistersAndIsReleasedAtItsEnd() throws Exception {
        File work = folder.newFolder("home");
        int port = DeviceManagerStartTest.freePort();
        // No device manager runs on this port yet; the device process brings one up, as the
        // connect below shows.
        Process device = startDevice(work, port, "Phone");

        DeviceManager deviceManager = connect(port);
        int id = deviceManager.lookupDeviceId("Phone");
        // The device is registered under its name and is CONNECTED while its process lives.
        assertEquals(DeviceState.CONNECTED.getName(), connection.findObject(DeviceStateManager.class,
                "DeviceRegistrationManager").getDeviceState(id).getName());
        // Its properties.xml sits in a folder named after the device under user.home.
        assertTrue(new File(work, ".jme-toolkit/1.0/work/Phone/properties.xml").isFile());

        device.destroy();
        assertTrue(device.waitFor(20, TimeUnit.SECONDS));
        // Once the device process ends, lookupDeviceId returns -1 for its name and its work folder
        // is removed.
        assertEquals(-1, deviceManager.lookupDeviceId("Phone"));
        assertFalse(new File(work, ".jme-toolkit/1.0/work/Phone").exists());
    }

    @Test
    public void theEmulatorAdapterRegistersItsDeviceStartsItsProcessAndStopsIt() throws Exception {
        int port = DeviceManagerStartTest.freePort();
        DeviceManager deviceManager = startDeviceManager(folder.newFolder("home"), port);
        int id = deviceManager.lookupDeviceId("DefaultPhone");
        // The device manager registers DefaultPhone under the CldcEmulator adapter and CdcDevice
        // under CdcEmulator.
        assertEquals("CldcEmulator", deviceManager.getDeviceRegistration(id).getAdapter());
        assertEquals("CdcEmulator", deviceManager.getDeviceRegistration(deviceManager.lookupDeviceId("CdcDevice")).getAdapter());
        DeviceStateManager states = connection.findObject(DeviceStateManager.class, "DeviceRegistrationManager");

        GenericEmulatorDeviceAdapterMBean adapter = connection.findObject(GenericEmulatorDeviceAdapterMBean.class,
                "CldcEmulator");
        // Asks the adapter to connect the device with these connect arguments; its emulator is
        // then expected to run.
        adapter.connect(id, new String[] {"-Dtest.option=1", "-XignoredOption"});
        assertTrue(adapter.isEmulatorRun(id));
        assertEquals(DeviceState.CONNECTED.getName(), states.getDeviceState(id).getName());
        assertEquals("DefaultPhone", adapter.getDeviceProperties(id).getSkin());

        adapter.stopEmulator(id);
        // Polls for up to 20 seconds, 100 ms apart, until the emulator no longer runs.
        for (int i = 0; i < 200 && adapter.isEmulatorRun(id); i++) {
            Thread.sleep(100);
        }
        assertFalse(adapter.isEmulatorRun(id));
        // An emulator stopped by its adapter leaves the device registered under the same id, now
        // AVAILABLE, unlike a device process that ends.
        assertEquals(DeviceState.AVAILABLE.getName(), states.getDeviceState(id).getName());
        assertEquals(id, deviceManager.lookupDeviceId("DefaultPhone"));
    }

    @Test
    public void aDeviceStartedByHandUnderTheAdaptersDeviceNameTakesItsIdAndLeavesItRegistered() throws Exception {
        File work = folder.newFolder("home");
        int port = DeviceManagerStartTest.freePort();
        DeviceManager deviceManager = startDeviceManager(work, port);
        int id = deviceManager.lookupDeviceId("DefaultPhone");
        DeviceStateManager states = connection.findObject(DeviceStateManager.class, "DeviceRegistrationManager");

        // Same work folder and port, so the device joins the running device manager.
        Process device = startDevice(work, port, "DefaultPhone");
        assertEquals(DeviceState.CONNECTED.getName(), states.getDeviceState(id).getName());
        // No third registration appears: the device takes the adapter's existing DefaultPhone
        // entry and its id.
        assertEquals(2, deviceManager.getDeviceRegistrations().length);

        device.destroy();
        assertTrue(device.waitFor(20, TimeUnit.SECONDS));
        // When this device ends, DefaultPhone keeps its id, its state returns to AVAILABLE and its
        // properties.xml remains.
        assertEquals(id, deviceManager.lookupDeviceId("DefaultPhone"));
        assertEquals(DeviceState.AVAILABLE.getName(), states.getDeviceState(id).getName());
        assertTrue(new File(work, ".jme-toolkit/1.0/work/DefaultPhone/properties.xml").isFile());
    }
}
